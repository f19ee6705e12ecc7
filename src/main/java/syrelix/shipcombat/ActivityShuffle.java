/*
 * Lets the player arrange ships on a 10x10 grid before a match, either by a random shuffle under a
 * chosen rule set or by dragging and tapping ships, then starts a local game or, in an online
 * match, swaps layouts with the server. Each grid cell is an ImageView whose id is its index 0–99.
 * updateShips repaints those cells from the ShipBoard and decides which cells take touches, while
 * onTouch and onDragTouch lift a ship into a floating ShipView and dropShip tries to set it back
 * down. shipsPlaced is false while a ship floats, and the play button and board cells refuse to go
 * on until it lands. Online, a handler reposts a shuffle_background poll every 250 ms until play
 * is pressed, then a start_game poll that uploads this layout and waits for the opponent's;
 * stopPolling, also called from onDestroy, clears both.
 */
package syrelix.shipcombat;

import static java.lang.Math.abs;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import syrelix.shipcombat.multiplayer.ActivityMultiplayer;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as touch listener for ship cells on the board and as selection listener for the rules
 * spinner.
 */
public class ActivityShuffle extends GameActivity implements OnTouchListener,
		OnItemSelectedListener {
	protected TableLayout boardTable;
	private LinearLayout cellLayout;
	private RelativeLayout shuffleLayout;
	private ShipView dragView;
	private TextView hintText, opponentWaitingView;
	private Toast hintToast;
	private View hintView;
	private Button playButton, shuffleButton;
	private Spinner rulesSpinner;
	private int savedRulesIndex;

	protected static boolean shuffleReady;
	/**
	 * Of these, only boundL and boundT are read here, as offsets added to a cell's position inside
	 * the board table to get the floating ship's start coordinates.
	 */
	protected static int boundR, layout2Top, boundB,
			layout1Top, boundL, boundT, windowH,
			windowW, layout2Left;

	/**
	 * draggingShip turns true once a finger moves more than dragThreshold pixels and stays true
	 * until the up event reaches onDragTouch; while it is set, onTouch forwards each event to the
	 * drag view.
	 */
	private boolean draggingShip, starsDeducted,
			disconnectTimerRunning;
	/**
	 * selectedSquare is -1 when no gesture is under way, otherwise the index of the cell first
	 * touched; grabOffsetX/Y keep the finger's distance from the ship's top-left so the ship does
	 * not jump under the finger.
	 */
	private int selectedSquare = -1, touchDownX, touchDownY, grabOffsetX,
			grabOffsetY, dragX, dragY, dragWidth, dragHeight, cellWidth,
			shipIndex, dragThreshold, countdownSeconds;
	private Ship selectedShip;
	private boolean shipHorizontal;

	protected int touchRawX, touchRawY;
	/**
	 * shipsPlaced is false only while a ship floats off the board; spinnerPrimed swallows the
	 * first onItemSelected callback, which the spinner fires without user action.
	 */
	private boolean shipsPlaced = true, spinnerPrimed;

	/**
	 * Starts a StartGameTask only if none is running, creating a new one each time because an
	 * AsyncTask can execute once; this keeps repeated posts from stacking requests.
	 */
	Runnable startGameRunnable = new Runnable() {
		public void run() {
			if (startGameTask == null
					|| startGameTask.getStatus() == Status.FINISHED
					|| startGameTask.isCancelled()) {
				startGameTask = new StartGameTask();
				startGameTask.execute();
			}
		}
	};

	private StartGameTask startGameTask;

	/**
	 * Same guard as startGameRunnable, for the shuffle_background poll.
	 */
	Runnable shuffleWaitRunnable = new Runnable() {
		public void run() {
			if (shuffleWaitTask == null
					|| shuffleWaitTask.getStatus() == Status.FINISHED
					|| shuffleWaitTask.isCancelled()) {
				shuffleWaitTask = new ShuffleWaitTask();
				shuffleWaitTask.execute();
			}
		}
	};

	private ShuffleWaitTask shuffleWaitTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.prepare_play);

		invitesOpen = false;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The intent extra tells whether the player is waiting for an online opponent; a saved
			// instance state below overrides it after recreation.
			waitingForMatch = extras.getBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE");
		}

		if (savedInstanceState != null) {
			waitingForMatch = savedInstanceState
					.getBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE");
			invitesOpen = savedInstanceState
					.getBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN");
		}

		// Find and initialize user stats bottomLayout
		bottomLayout = (LinearLayout) findViewById(R.id.userBar);
		getLayoutInflater().inflate(R.layout.user_bar, bottomLayout);
		setupButtons(false);

		shuffleLayout = (RelativeLayout) findViewById(R.id.shuffleLayout);
		boardTable = (TableLayout) findViewById(R.id.shuffleBoardTable);

		savedRulesIndex = prefs.getInt(rulesKey, 0);

		// In an online match the rules come from multiplayerGameRules and only the user's board is
		// made here; the opponent's board is built later from the server's reply in StartGameTask.
		if (inGame && !waitingForMatch) {
			savedRulesIndex = multiplayerGameRules;
			userBoard = new ShipBoard(savedRulesIndex);
		} else {
			userBoard = new ShipBoard(savedRulesIndex);
			opponentBoard = new ShipBoard(savedRulesIndex);
		}
		buildBoard(boardTable, userBoard);

		shuffleButton = (Button) findViewById(R.id.ButtonShuffle);

		shuffleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (prefs.getBoolean(soundKey, true)) {
					playSound(1);
				}
				// Remove dragging ship if shuffle is preformed
				if (!shipsPlaced) {
					shuffleLayout.removeView(dragView);
					shipsPlaced = true;
				}
				// A new random board uses the rule set shown in the spinner.
				userBoard = new ShipBoard(rulesSpinner.getSelectedItemPosition());
				// Repaints with the new board, which also resets touch listeners on the new ship
				// cells.
				updateShips(userBoard, true);
			}
		});

		playButton = (Button) findViewById(R.id.ButtonPlay);

		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (prefs.getBoolean(soundKey, true)) {
					playSound(1);
				}
				// A ship still floating blocks play; the player must drop it in a valid spot or
				// shuffle first.
				if (!shipsPlaced) {
					toast.setText(R.string.pleasePlaceShipsCorrectly);
					toast.show();
				} else {
					// Be helpful and shuffle if the user forgot
					if (!userBoard
							.isValidLayout(savedRulesIndex)) {
						shuffleButton.performClick();
					}
					// Online branch: the shuffle poll and start countdown stop so the countdown
					// can't press play again, and start_game polling takes over behind a modal
					// dialog.
					if (inGame && !waitingForMatch) {
						shuffleButton.setEnabled(false);
						gameStarting = true;
						progressDialog = ProgressDialog.show(
								ActivityShuffle.this,
								getText(R.string.startGameTitle),
								getResources()
										.getString(R.string.waitingForOpponent),
								true, false);
						progressDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
						// The dialog is created non-cancelable and this listener also consumes the
						// back key, so it only closes when StartGameTask or the disconnect timer
						// dismisses it.
						progressDialog
								.setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(
											DialogInterface dialog,
											int keyCode, KeyEvent event) {
										boolean consumed = false;
										switch (keyCode) {
										case KeyEvent.KEYCODE_BACK:
											consumed = true;
											break;
										default:
											break;
										}
										return consumed;
									}
								});
						handler.removeCallbacks(shuffleWaitRunnable);
						handler.removeCallbacks(countdownRunnable);
						if (shuffleWaitTask != null) {
							shuffleWaitTask.cancel(true);

						}
						handler.post(startGameRunnable);
					} else {
						// Offline or still waiting for a match, the game screen starts directly
						// and inherits the waiting flag.
						finish();
						// Go to the game screen
						Intent gameIntent = new Intent(getApplicationContext(),
								ActivityGame.class);
						gameIntent.putExtra("MULTIPLAYER_SINGLEPLAYER_ONLINE",
								waitingForMatch);
						startActivity(gameIntent);
					}
				}
			}
		});

		rulesSpinner = (Spinner) findViewById(R.id.settingsRules);
		// The listener is wired only when rules may change; in an online match the spinner is also
		// disabled below.
		if (!inGame || waitingForMatch) {
			rulesSpinner.setOnItemSelectedListener(this);
		}
		// Any exception from setSelection is ignored, leaving the spinner on its default item.
		try {
			rulesSpinner.setSelection(savedRulesIndex);
		} catch (Exception e) {
		}

		// In an online match the shuffle poll starts at once, so opponent departure or readiness
		// shows while ships are arranged.
		if (inGame && !waitingForMatch) {
			handler.post(shuffleWaitRunnable);
			opponentWaitingView = (TextView) findViewById(R.id.opponentIsWaiting);
			rulesSpinner.setEnabled(false);
		}

		setupStarsView();

		// Generate the toast for hints
		LayoutInflater inflater = getLayoutInflater();
		// A long centered toast with a custom view shows the shuffle tip each time the screen is
		// created.
		hintView = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		hintText = (TextView) hintView.findViewById(R.id.toastText);
		hintText.setText(R.string.shuffleTip);
		hintToast = new Toast(getApplicationContext());
		hintToast.setGravity(Gravity.CENTER, 0, 0);
		hintToast.setDuration(Toast.LENGTH_LONG);
		hintToast.setView(hintView);
		hintToast.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(ActivityShuffle.this).reportActivityStart(this);
		// Registered here and unregistered in onStop, so broadcasts reach actionReceiver only
		// while the screen is visible.
		LocalBroadcastManager
				.getInstance(getApplicationContext())
				.registerReceiver(actionReceiver,
						new IntentFilter("BROADCAST_SHIPCOMBAT"));
 
		// Waiting players keep getting invite notices and fetching invites on this screen.
		if (waitingForMatch) {
			showInvitesNotification();
			startInviteFetch();
		}

		navigating = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These two flags are what onCreate reads back after recreation.
		savedInstanceState.putBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE",
				waitingForMatch);
		savedInstanceState.putBoolean("MULTIPLAYER_RECEIVED_INVITES_OPEN",
				invitesOpen);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(ActivityShuffle.this).reportActivityStop(this);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(actionReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the hint so it does not linger over another screen.
		hintView.setVisibility(View.GONE);
		hintToast.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the disconnect timer, every poll and the invite fetch, so no runnable or task
		// touches the activity after it is gone.
		handler.removeCallbacks(disconnectRunnable);
		stopPolling();
		cancelInviteFetch();
		// Save the selected rules
		if (rulesSpinner.isEnabled()) {
			prefs.edit()
					.putInt(rulesKey, rulesSpinner.getSelectedItemPosition())
					.apply();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		invitesOpen = false;
		navigating = false;
		// Request code 11 with RESULT_OK starts the game through startGame; any other result
		// clears useOwnName.
		if (resultCode == RESULT_OK && requestCode == 11) {
			cancelInviteFetch();
			startGame();
		} else {
			GameActivity.useOwnName = false;
			invitesOpen = false;
		}
	}

	/**
	 * Removes all three queued runnables before cancelling the tasks, so a pending post cannot
	 * start a fresh task after the cancel.
	 */
	private void stopPolling() {
		handler.removeCallbacks(shuffleWaitRunnable);
		handler.removeCallbacks(startGameRunnable);
		handler.removeCallbacks(countdownRunnable);

		if (shuffleWaitTask != null) {
			shuffleWaitTask.cancel(true);

		}

		if (startGameTask != null) {
			startGameTask.cancel(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// During a match back is always consumed, and it opens the exit dialog only before play
		// has been pressed.
		if (inGame) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (!gameStarting)
					showExitDialog();
				consumed = true;
				break;
			default:
				break;
			}
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// A waiting player backing out returns to the multiplayer screen instead of the
				// previous activity.
				if (waitingForMatch) {
					waitingForMatch = false;
					finish();
					handler.post(exitRunnable);
					startActivity(new Intent(getApplicationContext(),
							ActivityMultiplayer.class));
					consumed = true;
				}
				break;
			default:
				break;
			}

		}

		if (!consumed) {
			return super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Skip spinner trigger when not selected by user
		if (spinnerPrimed) {
			// Remove dragging ship if shuffle is preformed
			if (!shipsPlaced) {
				shuffleLayout.removeView(dragView);
				shipsPlaced = true;
			}
			// Here the user changed the rules: both boards are regenerated with the new index,
			// which is also what play validates against.
			savedRulesIndex = position;
			userBoard = new ShipBoard(position);
			opponentBoard = new ShipBoard(position);
			updateShips(userBoard, true);
		}
		spinnerPrimed = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Not used
	}

	// Draw game board and place ships
	public void buildBoard(TableLayout table, ShipBoard ships) {
		int x, y, PAD;
		table.removeAllViews();
		// Create rows and columns
		PAD = 1;
		for (x = 0; x < 10; x++) {
			int pos;
			TableRow row = new TableRow(this);
			for (y = 0; y < 10; y++) {
				// Rows run over x and columns over y, so row 3, column 7 gets index 37; that index
				// becomes the cell's view id.
				pos = x * 10 + y;
				cellLayout = new LinearLayout(this);
				// Each cell except those in the first row or column gets one pixel of left or top
				// padding, drawing one-pixel grid lines between cells.
				if (x == 0 && y == 0) {
					cellLayout.setPadding(0, 0, 0, 0);
				} else if (x == 0) {
					cellLayout.setPadding(PAD, 0, 0, 0);
				} else if (y == 0) {
					cellLayout.setPadding(0, PAD, 0, 0);
				} else {
					cellLayout.setPadding(PAD, PAD, 0, 0);
				}
				row.addView(cellLayout);
				pictureView = new ImageView(this);
				pictureView.setImageResource(R.drawable.square_levels);
				cellLayout.addView(pictureView);
				// Ids 0–99 let updateShips and onTouch fetch any cell with findViewById by board
				// index.
				pictureView.setId(pos);
			}
			table.addView(row,
					new TableRow.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// Set visibility for ships
		updateShips(ships, true);
	}

	/**
	 * With no gesture, ship cells are painted level 3 and get this activity as touch listener, or
	 * a warning listener while a ship floats. During a gesture, cells of the touched ship are
	 * painted level 5 and every other cell loses its listener, except the touched cell, which
	 * keeps it so the current gesture keeps arriving.
	 */
	public void updateShips(ShipBoard ships, Boolean showAnim) {
		int pos;
		for (pos = 0; pos < 100; pos++) {
			pictureView = ((ImageView) findViewById(pos));
			// shipCells holds every occupied index, so indexOf returns -1 for water cells.
			if (ships.shipCells.indexOf(pos) != -1) {
				// No square selected
				if (selectedSquare == -1) {
					pictureView.setImageLevel(3);
					if (shipsPlaced) {
						pictureView.setOnTouchListener(this);
					} else {
						// Ask the user to place the dragged ship first
						pictureView.setOnTouchListener(new OnTouchListener() {
							public boolean onTouch(View v, MotionEvent me) {
								toast.setText(R.string.placeRedShipCorrectly);
								toast.show();
								return true;
							}
						});
					}
				} else {
					// Highlight ship
					if (ships.findShipIndex(pos) == ships
							.findShipIndex(selectedSquare)) {
						pictureView.setImageLevel(5);
					}
					// Keep original touch listener set on ship
					if (pos != selectedSquare) {
						pictureView.setOnTouchListener(null);
					}
				}
			} else {
				pictureView.setImageLevel(0);

				// Remove onTouchListener set on squares, keep original
				// listener set on ship
				if (pos != selectedSquare) {
					pictureView.setOnTouchListener(null);
				}
			}
		}
	}

	/**
	 * Down picks the ship and records where it starts; a move past the threshold lifts it into a
	 * ShipView; an up without dragging rotates it in place. Every branch returns true so the cell
	 * keeps receiving the gesture.
	 */
	public boolean onTouch(View v, MotionEvent me) {
		touchRawX = (int) me.getRawX();
		touchRawY = (int) me.getRawY();

		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN:
			selectedSquare = v.getId();
			cellWidth = v.getWidth();
			// A fifth of a cell width: with 40-pixel cells a move of more than 8 pixels starts a
			// drag, anything less counts as a tap.
			dragThreshold = (int) Math.floor(cellWidth / 5);
			shipIndex = userBoard.findShipIndex(selectedSquare);
			selectedShip = userBoard.ships.get(shipIndex);
			// The ship's horizontal flag is copied into shipHorizontal here; the same flag is passed
			// to ShipView and used by computeDragSizes, so all three must keep reading it the same
			// way.
			shipHorizontal = selectedShip.horizontal;
			touchDownX = touchRawX;
			touchDownY = touchRawY;
			// The lowest index in the ship's positions is its top-left cell, the anchor for the
			// floating view.
			ImageView firstShipSquare = ((ImageView) findViewById(minimumOf(selectedShip.positions)));
			// Cell left within its row plus the image's left within the cell gives the x in the
			// table; the row's top within the table gives the y, and the bounds shift both into
			// the layout's coordinates.
			dragX = ((View) firstShipSquare.getParent()).getLeft()
					+ firstShipSquare.getLeft() + boundL;
			dragY = ((View) firstShipSquare.getParent().getParent()).getTop()
					+ firstShipSquare.getTop() + boundT;
			grabOffsetX = touchRawX - dragX;
			grabOffsetY = touchRawY - dragY;

			updateShips(userBoard, false);
			break;

		case MotionEvent.ACTION_MOVE:
			// Does nothing until the finger passes the threshold, and only lifts the ship once per
			// gesture.
			if (!(abs(touchRawX - touchDownX) > dragThreshold || abs(touchRawY
					- touchDownY) > dragThreshold)
					|| draggingShip) {
				break;
			}
			draggingShip = true;
			shipsPlaced = false;
			computeDragSizes();
			createDragView();
			// The ship leaves the board model before repainting, so its cells show as water and it
			// can be dropped over its old spot.
			userBoard.removeShip(shipIndex);
			updateShips(userBoard, false);
			break;

		case MotionEvent.ACTION_UP:
			if (!draggingShip) {
				// A tap on a ship flips its orientation and immediately tries to place it rotated
				// around the same top-left cell.
				if (shipHorizontal) {
					shipHorizontal = false;
				} else {
					shipHorizontal = true;
				}
				shipsPlaced = false;
				computeDragSizes();
				createDragView();
				userBoard.removeShip(shipIndex);
				// Passes the anchor position with no grab offset, so the rotated view starts where
				// the old ship's first cell was.
				dragView.dragTo(dragX, dragY, 0, 0);
			}
			// If the rotated or dragged ship does not fit, dropShip leaves the floating view up
			// and shipsPlaced false.
			dropShip();

			selectedSquare = -1;
			updateShips(userBoard, false);
			break;
		}
		// Forwarding reaches onDragTouch through the drag view's listener; on the up event that is
		// where draggingShip is cleared.
		if (draggingShip) {
			dragView.dispatchTouchEvent(me);
		}
		// Mark event as handled
		return true;
	}

	/**
	 * The long side adds one pixel per gap between cells: with 40-pixel cells a 3-long ship is
	 * 40*3+2 = 122 pixels.
	 */
	private void computeDragSizes() {
		if (shipHorizontal) {
			dragWidth = cellWidth * selectedShip.size + selectedShip.size - 1;
			dragHeight = cellWidth;
		} else {
			dragWidth = cellWidth;
			dragHeight = cellWidth * selectedShip.size + selectedShip.size - 1;
		}
	}

	/**
	 * Builds the floating ship from the current selection, size and orientation, adds it to the
	 * layout and routes its touches to onDragTouch.
	 */
	private void createDragView() {
		dragView = new ShipView(this, selectedShip, shipHorizontal, cellWidth,
				dragX, dragY, dragWidth, dragHeight);
		shuffleLayout.addView(dragView);
		dragView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				onDragTouch(v, me);
				return true;
			}
		});
	}

	/**
	 * Handles touches on a floating ship: drags it past the threshold, rotates it on a tap if
	 * longer than one cell, then tries to drop it on each up event.
	 */
	private void onDragTouch(View v, MotionEvent me) {
		touchRawX = (int) me.getRawX();
		touchRawY = (int) me.getRawY();
		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = touchRawX;
			touchDownY = touchRawY;
			// startX and startY come from the ShipView; the offsets keep the grip point under the
			// finger during dragTo.
			grabOffsetX = touchRawX - dragView.startX;
			grabOffsetY = touchRawY - dragView.startY;
			// The view's current layout position becomes the anchor a tap-rotation is rebuilt at.
			dragX = v.getLeft();
			dragY = v.getTop();
			break;

		case MotionEvent.ACTION_MOVE:
			if (!draggingShip
					&& (abs(touchRawX - touchDownX) > dragThreshold || abs(touchRawY
							- touchDownY) > dragThreshold)) {
				draggingShip = true;
				shipsPlaced = false;
			}
			if (draggingShip) {
				dragView.dragTo(touchRawX, touchRawY, grabOffsetX, grabOffsetY);
			}
			break;

		case MotionEvent.ACTION_UP:
			if (draggingShip) {
				draggingShip = false;
			} else if (selectedShip.size > 1) {
				shuffleLayout.removeView(dragView);
				if (shipHorizontal) {
					shipHorizontal = false;
				} else {
					shipHorizontal = true;
				}
				computeDragSizes();
				createDragView();
				dragView.dragTo(dragX, dragY, 0, 0);
			}
			dropShip();
			break;
		}
	}

	/**
	 * On success the board model already holds the ship, so repainting shows it in its new cells
	 * before the floating view is removed.
	 */
	private void dropShip() {
		if (dragView.tryPlace(shuffleLayout)) {
			shipsPlaced = true;
			updateShips(userBoard, false);
			shuffleLayout.removeView(dragView);
		}
	}

	/**
	 * Polls shuffle_background while ships are being arranged online; each result either leaves
	 * the screen or reposts the poll 250 ms later.
	 */
	private class ShuffleWaitTask extends AsyncTask<Object, Void, Boolean> {
		protected String response = "";
		protected String errorMessage = "";

		@Override
		protected Boolean doInBackground(Object... params) {
			return requestServer(params);
		}

		protected void onPostExecute(Boolean succeeded) {
			handleResult(succeeded);
		}

		protected void handleResult(Boolean succeeded) {
			// Nothing happens once the activity is exiting, which ends the poll loop.
			if ((response != null || !errorMessage.equals(""))
					&& !exiting) {
				if (!errorMessage.equals("")) {
					toast.setText(errorMessage);
					toast.show();
					handler.postDelayed(shuffleWaitRunnable,
							250);
				} else {
					// not_found means the opponent left: any stake already taken is refunded
					// before returning to the multiplayer screen.
					if (response.equals("not_found")) {
						if (starsDeducted) {
							addStars(multiplayerGameStars);
						}
						toast.setText(R.string.opponentHasLeft);
						toast.show();
						stopPolling();
						finish();
						startActivity(new Intent(getApplicationContext(),
								ActivityMultiplayer.class));
					} else {
						// The stake (multiplayerGameStars) is taken once per screen and never drops
						// below zero; with 3 stars and a stake of 5, the stored count becomes 0.
						if (!starsDeducted) {
							int starsCount = userStore.getInt(starsKey, 0);
							starsCount -= multiplayerGameStars;
							if (starsCount < 0)
								starsCount = 0;
							userStore.putInt(starsKey, starsCount);
							setupButtons(false);
							starsDeducted = true;
						}
						// game_started moves straight to the game screen.
						if (response.equals("game_started")) {
							stopPolling();
							finish();
							startActivity(new Intent(getApplicationContext(),
									ActivityGame.class));
						} else if (response.equals("opponent_ready")) {
							opponentWaitingView.setVisibility(View.VISIBLE);
							if (!countdownRunning) {
								countdownSeconds = Integer
										.valueOf(getString(R.string.multiplayer_shuffle_duration));
								handler.post(countdownRunnable);
								countdownRunning = true;
							}
						}
						// Any other reply, including an unrecognized one, just schedules the next
						// poll.
						handler.postDelayed(shuffleWaitRunnable,
								250);
					}
				}
			}
		}

		/**
		 * With useOwnName set this player is the inviter and sends itself as from_username with
		 * offlineName as opponent; otherwise the opponent is from_username and this player is
		 * to_username.
		 */
		protected Boolean requestServer(Object... params) {
			Boolean succeeded = false;
			try {
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				if (GameActivity.useOwnName) {
					vars.add(new BasicNameValuePair("from_username", username));
					vars.add(new BasicNameValuePair("to_username", offlineName));
					vars.add(new BasicNameValuePair("inviter", "1"));
				} else {
					vars.add(new BasicNameValuePair("from_username",
							opponentPlayer.username));
					vars.add(new BasicNameValuePair("to_username", username));
				}
				vars.add(new BasicNameValuePair("hash", loginHash));
				String url = getResources().getString(R.string.server_url)
						+ "shuffle_background";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters,
						Integer.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				RequestSigner.sign(client, request);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws an HttpResponseException, an IOException, for status
				// codes of 300 or more, so server errors end in the unable-to-connect message.
				response = client.execute(request, responseHandler);
				client.getConnectionManager().shutdown();
				if (response != null) {
					succeeded = true;
				} else {
					errorMessage = getResources().getString(
							R.string.errorConnectionProblem);
				}
			} catch (IOException e) {
				errorMessage = getResources().getString(
						R.string.errorUnableToConnect);
			} catch (Exception e) {
			}

			return succeeded;
		}
	}

	/**
	 * Uploads this player's ships to start_game and retries every 250 ms until the reply holds the
	 * opponent's ships, the opponent is gone, or the disconnect timer runs out.
	 */
	private class StartGameTask extends AsyncTask<Object, Void, Boolean> {
		protected String response = "";
		protected String errorMessage = "";
		private boolean shipsLoaded = false;

		@Override
		protected Boolean doInBackground(Object... params) {
			return requestServer(params);
		}

		protected void onPostExecute(Boolean succeeded) {
			handleResult(succeeded);
		}

		protected void handleResult(Boolean succeeded) {
			if ((response != null || !errorMessage.equals(""))
					&& !exiting) {
				// A failed request starts the 20-second disconnect timer once, not on every retry,
				// and keeps retrying meanwhile.
				if (!errorMessage.equals("")) {
					toast.setText(errorMessage);
					toast.show();
					// Don't run disconnection timer if already running
					if (!disconnectTimerRunning) {
						handler.post(disconnectRunnable);
						disconnectTimerRunning = true;
					}
					handler.postDelayed(startGameRunnable, 250);
				} else {
					// Any successful reply stops the disconnect timer and resets it to 20 seconds
					// for the next failure.
					handler.removeCallbacks(disconnectRunnable);
					disconnectTimerRunning = false;
					disconnectCountdown = 20;
					if (response.equals("not_found")) {
						progressDialog.dismiss();
						if (starsDeducted) {
							addStars(multiplayerGameStars);
						}
						toast.setText(R.string.opponentHasLeft);
						toast.show();
						stopPolling();
						finish();
						startActivity(new Intent(getApplicationContext(),
								ActivityMultiplayer.class));
					} else {
						// Get our opponent's ships if they are ready
						try {
							// The reply is read as a JSON array whose first object holds both
							// players' position strings; a parse failure leaves shipsLoaded false
							// and the poll retries.
							JSONObject jo = ((JSONObject) (new JSONArray(
									response)).get(0));
							JSONArray oppShips = new JSONArray();
							// Reads the opposite side to the one uploaded: the inviter reads
							// TO_POSITIONS, the invitee FROM_POSITIONS.
							if (GameActivity.useOwnName) {
								oppShips = new JSONArray(
										jo.getString("TO_POSITIONS"));
							} else {
								oppShips = new JSONArray(
										jo.getString("FROM_POSITIONS"));
							}
							// Construct opponent's hidden ships
							if (oppShips.length() > 0) {
								shipsLoaded = true;
								opponentBoard = new ShipBoard(oppShips);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (shipsLoaded) {
							progressDialog.dismiss();
							stopPolling();
							finish();
							startActivity(new Intent(getApplicationContext(),
									ActivityGame.class));
						} else {
							handler.postDelayed(startGameRunnable,
									250);
						}

					}
				}
			}
		}

		protected Boolean requestServer(Object... params) {
			Boolean succeeded = false;
			try {
				// Each ship becomes an object mapping its cell order to its board index, both as
				// strings; a ship on cells 12, 13, 14 becomes {"0":"12","1":"13","2":"14"}.
				JSONArray userShips = new JSONArray();
				for (int i = 0; i < userBoard.ships.size(); i++) {
					try {
						Ship ship = userBoard.ships.get(i);
						JSONObject shipJson = new JSONObject();
						for (int p = 0; p < ship.positions.size(); p++) {
							shipJson.put(String.valueOf(p),
									String.valueOf(ship.positions.get(p)));
						}
						userShips.put(i, shipJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Vector<NameValuePair> vars = new Vector<NameValuePair>();
				// The layout is sent under the field matching this player's side, mirroring how
				// the opponent's is read back.
				if (GameActivity.useOwnName) {
					vars.add(new BasicNameValuePair("from_username", username));
					vars.add(new BasicNameValuePair("to_username", offlineName));
					vars.add(new BasicNameValuePair("from_positions", userShips
							.toString()));
				} else {
					vars.add(new BasicNameValuePair("from_username",
							opponentPlayer.username));
					vars.add(new BasicNameValuePair("to_username", username));
					vars.add(new BasicNameValuePair("to_positions", userShips
							.toString()));
				}
				vars.add(new BasicNameValuePair("hash", loginHash));
				String url = getResources().getString(R.string.server_url)
						+ "start_game";
				HttpPost request = new HttpPost(url);
				request.setEntity(new UrlEncodedFormEntity(vars));
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						Integer.parseInt(getString(R.string.connectionTimeout)));
				HttpConnectionParams.setSoTimeout(httpParameters,
						Integer.parseInt(getString(R.string.waitForDataTimeout)));
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				RequestSigner.sign(client, request);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				response = client.execute(request, responseHandler);
				client.getConnectionManager().shutdown();
				if (response != null) {
					succeeded = true;
				} else {
					errorMessage = getResources().getString(
							R.string.errorConnectionProblem);
				}
			} catch (IOException e) {
				// The message includes the seconds left on the disconnect timer.
				errorMessage = getResources().getString(
						R.string.errorUnableToConnectDisconnecting)
						+ " "
						+ disconnectCountdown;
			} catch (Exception e) {
			}

			return succeeded;
		}
	}

	/**
	 * Ticks once a second, labelling play with the seconds left; with a duration of 30 it shows 30
	 * down to 0 over 30 seconds. At 0 it shuffles away any floating ship and presses play for the
	 * user.
	 */
	Runnable countdownRunnable = new Runnable() {
		public void run() {
			if (countdownRunning) {
				playButton.setText(getString(R.string.start) + " ("
						+ String.valueOf(countdownSeconds) + ")");
				// Click start on users behalf after countdown has elapsed
				if (countdownSeconds == 0) {
					if (!shipsPlaced) {
						shuffleButton.performClick();
					}
					playButton.performClick();
				}
				if (countdownSeconds > 0) {
					handler.postDelayed(this, 1000);
					countdownSeconds--;
				}
			} else {
				countdownSeconds = Integer
						.valueOf(getString(R.string.multiplayer_shuffle_duration));
			}
		}
	};
	// Whether the start countdown has been started
	private boolean countdownRunning = false;

	// Leave to the multiplayer screen when the disconnect countdown ends
	private int disconnectCountdown = 20;
	/**
	 * Counts 20 down to 0 once a second while start_game requests fail; reaching 0 closes the
	 * dialog, reports the disconnect and leaves for the multiplayer screen.
	 */
	Runnable disconnectRunnable = new Runnable() {
		public void run() {
			if (disconnectCountdown == 0) {
				handler.removeCallbacks(disconnectRunnable);
				progressDialog.dismiss();
				toast.setText(getString(R.string.playerDisconnected));
				toast.show();
				finish();
				startActivity(new Intent(getApplicationContext(),
						ActivityMultiplayer.class));
			}

			if (disconnectCountdown > 0) {
				handler.postDelayed(this, 1000);
				disconnectCountdown--;
			}
		}
	};

	/**
	 * Set when play is pressed online; from then on the back key no longer opens the exit dialog.
	 */
	private boolean gameStarting = false;
}
