/*
 * Shows the main menu. Six buttons share the same fade-and-scale animation and use this class as
 * their click listener. onClick plays the click sound, then opens the matching screen or closes
 * the menu. onResume clears the inherited flags inGame, scoresEnabled and scoreSkipped, so coming
 * back here after a game resets that state, and it also rebuilds the user bar.
 */
package syrelix.shipcombat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;

import syrelix.shipcombat.multiplayer.ActivityMultiplayer;

public class ActivityMenu extends GameActivity implements View.OnClickListener {
@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		bottomLayout  = (LinearLayout)findViewById(R.id.userBar);
		getLayoutInflater().inflate(R.layout.user_bar,bottomLayout);

		// One Animation instance is shared by all six buttons, so they start and run together.
		Animation fadeAndScale = AnimationUtils.loadAnimation(this, R.anim.menu);
		
		Button ButtonExit = (Button) findViewById(R.id.ButtonExit);
		ButtonExit.startAnimation(fadeAndScale);
		ButtonExit.setOnClickListener(this);

		Button ButtonAbout = (Button) findViewById(R.id.ButtonAbout);
		ButtonAbout.startAnimation(fadeAndScale);
		ButtonAbout.setOnClickListener(this);

		Button ButtonSettings = (Button) findViewById(R.id.ButtonSettings);
		ButtonSettings.startAnimation(fadeAndScale);
		ButtonSettings.setOnClickListener(this);

		Button ButtonScores = (Button) findViewById(R.id.ButtonScores);
		ButtonScores.startAnimation(fadeAndScale);
		ButtonScores.setOnClickListener(this);

		Button ButtonSingleplayer = (Button) findViewById(R.id.ButtonSingleplayer);
		ButtonSingleplayer.startAnimation(fadeAndScale);
		ButtonSingleplayer.setOnClickListener(this);

		Button ButtonMultiplayer = (Button) findViewById(R.id.ButtonMultiplayer);
		ButtonMultiplayer.startAnimation(fadeAndScale);
		ButtonMultiplayer.setOnClickListener(this);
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
	
	@Override
	protected void onResume() {
		super.onResume();
		// bottomLayout is looked up again and setupButtons(true) runs on every resume, not only in
		// onCreate, so the user bar is refreshed whenever the menu returns to the foreground.
		bottomLayout  = (LinearLayout)findViewById(R.id.userBar);
		setupButtons(true);
		inGame = false;
		scoresEnabled = false;
		scoreSkipped = false;
	}
	
	@Override
	public void onClick(View v) {
		if (prefs.getBoolean(soundKey, true)) playSound (1);
			switch (v.getId()) {
			case R.id.ButtonSingleplayer:
				startActivity (new Intent(getApplicationContext(),ActivityShuffle.class));
				break;
			case R.id.ButtonMultiplayer:
				// Multiplayer needs a non-empty username, and it must not be null because equals
				// is called on it. Without one, pendingRefresh is set and the user screen opens
				// instead of the multiplayer screen.
				if (!username.equals("")) {
					startActivity (new Intent(getApplicationContext(), ActivityMultiplayer.class));
				} else {
					pendingRefresh = true;
					openUserActivity();
    	    	}
				break;
			case R.id.ButtonScores:
				startActivity(new Intent(getApplicationContext(), ActivityScores.class));
				break;
			case R.id.ButtonSettings:
				startActivity (new Intent(getApplicationContext(),ActivitySettings.class));
				break;
			case R.id.ButtonExit:
				// Exit only finishes this activity. Any screens below it in the task stay where
				// they are.
				finish();
				break;
			case R.id.ButtonAbout:
				startActivity (new Intent(getApplicationContext(),ActivityAbout.class));
				break;
		}
	}
}
