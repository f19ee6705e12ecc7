/*
 * Shows the end-of-game summary for both sides. Each side gets a 10x10 board, a progress bar with
 * a ship count, and totals for shots, misses and accuracy taken from the ShipBoard shot and hit
 * lists. The screen reads shared game state inherited from GameActivity and closes at once when
 * opponentBoard is null. The opponent label depends on whether a game was running and whether the
 * offline name is used. Any wired button plays the click sound and finishes this screen, and New
 * Game or High Score then opens the next screen. Back acts as the New Game button.
 */
package syrelix.shipcombat;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import syrelix.shipcombat.multiplayer.ActivityMultiplayer;

public class ActivityGameOver extends GameActivity implements View.OnClickListener {
	/**
	 * The two bars are given the same custom drawable and are filled by updateProgress, one for
	 * each side.
	 */
	private ProgressBar playerProgress;
	private ProgressBar opponentProgress;
	
	private Button newGameButton;
	private String opponentCountry;
	/**
	 * Holds either an empty string or the country in parentheses with a leading space, and is
	 * added to the end of the opponent's displayed name.
	 */
	private String opponentNameSuffix;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_over);
		
		Bundle extras = getIntent().getExtras();
	    if(extras != null) {
	    	// When extras are present, this flag records whether the game came from the online
	    	// single-player path. Later, New Game sends such a game back to the multiplayer
	    	// screen. When there are no extras, the inherited value stays as it was.
	    	waitingForMatch = extras.getBoolean("MULTIPLAYER_SINGLEPLAYER_ONLINE");
	    }
		
		// With no opponent board there is nothing to show, so the screen closes. The rest of the
		// setup, including the button listeners, runs only in the else branch.
		if (opponentBoard == null) this.finish();
		else {
			bottomLayout  = (LinearLayout)findViewById(R.id.userBar);
			getLayoutInflater().inflate(R.layout.user_bar,bottomLayout);
			
			setupButtons(false);
			
			// The board under the player heading is opponentBoard and the one under the opponent
			// heading is userBoard. The progress bars and the stats below use the same pairing.
			drawBoard((TableLayout) findViewById(R.id.playerBoard), opponentBoard);
			drawBoard((TableLayout) findViewById(R.id.opponentBoard), userBoard);
			
			playerProgress = (ProgressBar) findViewById(R.id.playerProgress);
			opponentProgress  = (ProgressBar) findViewById(R.id.opponentProgress);
			
			playerProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
			opponentProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
			
			((TextView) findViewById(R.id.playerUsername)).setText(userStore.getString(usernameKey, getText(R.string.you).toString()));
			
			// There are three cases. Outside a game the generic opponent label is shown. In a game
			// with useOwnName, offlineName is shown with currentPlayer's country. Otherwise
			// opponentPlayer's username is shown with opponentPlayer's country.
			if (!inGame) {
				((TextView) findViewById(R.id.opponentUsername)).setText(getString(R.string.opponent));
			} else if (inGame && useOwnName) {
				opponentCountry = currentPlayer.country;
				// An empty country or the literal text "null" gives no suffix. For example,
				// country "DE" gives " (DE)".
				if (opponentCountry.equals("") || opponentCountry.equals("null")) opponentNameSuffix = "";
				else opponentNameSuffix = " (" + opponentCountry + ")";
				((TextView) findViewById(R.id.opponentUsername)).setText(offlineName + opponentNameSuffix);
			} else {
				opponentCountry = opponentPlayer.country;
				if (opponentCountry.equals("") || opponentCountry.equals("null")) opponentNameSuffix = "";
				else opponentNameSuffix = " (" + opponentCountry + ")";
				((TextView) findViewById(R.id.opponentUsername)).setText(opponentPlayer.username + opponentNameSuffix);
			}
			
			updateProgress(opponentBoard, playerProgress, (TextView) findViewById(R.id.playerShipsCount));
			updateProgress(userBoard, opponentProgress, (TextView) findViewById(R.id.opponentShipsCount));
			
			showTotalShots(opponentBoard, (TextView) findViewById(R.id.playerTotalCount));
			showMissedShots(opponentBoard, (TextView) findViewById(R.id.playerMissedCount));
			showAccuracy(opponentBoard, (TextView) findViewById(R.id.playerAccuracy));
			showTotalShots(userBoard, (TextView) findViewById(R.id.opponentTotalCount));
			showMissedShots(userBoard, (TextView) findViewById(R.id.opponentMissedCount));
			showAccuracy(userBoard, (TextView) findViewById(R.id.opponentAccuracy));
			
			newGameButton = (Button) findViewById(R.id.ButtonNewGame);
			newGameButton.setOnClickListener(this);
			
			Button ButtonExitToMenu = (Button) findViewById(R.id.ButtonExitToMenu);
			ButtonExitToMenu.setOnClickListener(this);
			
			Button ButtonHighScore = (Button) findViewById(R.id.ButtonHighScore);
			ButtonHighScore.setOnClickListener(this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	  	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	  
	@Override
	protected void onPause() {
		super.onPause();
	}
	  
	@Override 
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Ads are refreshed each time the screen comes back to the foreground, not only when it is
		// created.
		refreshAds();
	}
	
	private void showTotalShots (ShipBoard ships, TextView totalCountView) {
		int totalCount = ships.shotCells.size();
		totalCountView.setText(getResources().getString(R.string.total_shots) + ": " + totalCount);
	}
	
	private void showMissedShots (ShipBoard ships, TextView missedCountView) {
		// Misses are shots minus hits: 30 shot cells with 17 hit cells gives 13. This count holds
		// only if every hit cell is also in shotCells.
		int missedCount = ships.shotCells.size() - ships.hitCells.size();
		missedCountView.setText(getResources().getString(R.string.missed_shots) + ": " + missedCount);
	}
	
	private void showAccuracy (ShipBoard ships, TextView accuracyView) {
		int accuracyPercent = ships.getAccuracy();
		accuracyView.setText(getResources().getString(R.string.accuracy) + ": " + accuracyPercent + "%");
	}

	/**
	 * Rebuilds the table as 10 rows of 10 image cells. Each cell's index is x*10+y, so row 3,
	 * column 4 is index 34, and that index is looked up in the ShipBoard cell lists.
	 */
	public void drawBoard(TableLayout table, ShipBoard ships) {
        table.removeAllViews();
        // Each cell gets one pixel of left and top padding, and the table gets one pixel of right
        // and bottom padding. Together they leave a 1-pixel gap on every side of every cell.
        int PAD = 1;
        table.setPadding(0, 0, PAD, PAD);
        for (int x = 0; x < 10; x++) {
            TableRow row = new TableRow(this);
            for (int y = 0; y < 10; y++) {
            	pictureView = new ImageView(this);
            	int pos = x*10+y;
            	// The checks are ordered so combined states win: a last-volley ship cell or a shot
            	// ship cell shows before plain last-volley, ship or shot cells.
            	if (ships.lastVolleyCells.indexOf(pos)!=-1 && ships.shipCells.indexOf(pos)!=-1) pictureView.setImageResource(R.drawable.bluered_sm);
            	else if (ships.shotCells.indexOf(pos)!=-1 && ships.shipCells.indexOf(pos)!=-1) pictureView.setImageResource(R.drawable.red_sm);
            	else if (ships.lastVolleyCells.indexOf(pos)!=-1) pictureView.setImageResource(R.drawable.blue_sm);
            	else if (ships.shipCells.indexOf(pos)!=-1) pictureView.setImageResource(R.drawable.green_sm);
            	else if (ships.shotCells.indexOf(pos)!=-1) pictureView.setImageResource(R.drawable.grey_sm);
            	else pictureView.setImageResource(R.drawable.blank_sm);
            	row.addView(pictureView);
            	pictureView.setPadding(PAD, PAD,0,0);
            }
            table.addView(row,new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Back is routed through the New Game button. It plays the sound, finishes this screen
        	// and opens the next game screen, instead of using the default back handling.
        	newGameButton.performClick();
            return true;
        default: return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		if (prefs.getBoolean(soundKey, true)) playSound (1);
		// finish() runs before the switch, and the startActivity calls still take effect after it.
		// ButtonExitToMenu has no case, so it only closes this screen.
		finish();
		switch (v.getId()) {
	        case R.id.ButtonNewGame:
	        	// Outside a game and not waiting for a match, New Game opens ActivityShuffle. In
	        	// every other case it returns to ActivityMultiplayer.
	        	if (!inGame && !waitingForMatch){ 
	        		startActivity(new Intent(getApplicationContext(), ActivityShuffle.class));
	        	} else {
	        		startActivity(new Intent(getApplicationContext(), ActivityMultiplayer.class));
	        	}
	        	break;
	        case R.id.ButtonHighScore:
	        	startActivity(new Intent(getApplicationContext(), ActivityScores.class));
	        	break;
		}
	}
}
