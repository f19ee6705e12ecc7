/*
 * Lets the user turn sound and vibration on or off with two checkboxes, each initialised from its
 * preference with a default of true. Both values are written back in onPause, so leaving the
 * screen by any route saves them. The back button plays a click only if the sound box is currently
 * checked, then finishes.
 */
package syrelix.shipcombat;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;

public class ActivitySettings extends GameActivity implements OnClickListener {
    private CheckBox soundCheckBox;
    private CheckBox vibrationCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
	    bottomLayout = (LinearLayout) findViewById(R.id.userBar);
	    getLayoutInflater().inflate(R.layout.user_bar, bottomLayout);   
	    
	    setupButtons(true);

        soundCheckBox = (CheckBox) findViewById(R.id.settingsSound);
        // Defaults to true, the same default ActivityScores uses before it plays a click.
        soundCheckBox.setChecked(prefs.getBoolean(soundKey, true));	    
        vibrationCheckBox = (CheckBox) findViewById(R.id.settingsVibration);
        vibrationCheckBox.setChecked(prefs.getBoolean(vibrationKey, true));
        
		Button ButtonBack = (Button)findViewById(R.id.ButtonBack);
		ButtonBack.setOnClickListener(this);	        		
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
	protected void onPause()
	{
		super.onPause();    	
    	// Checkbox states are saved whenever the screen is left, before the previous screen
    	// resumes.
    	prefs.edit().putBoolean(soundKey, soundCheckBox.isChecked()).apply();
    	prefs.edit().putBoolean(vibrationKey, vibrationCheckBox.isChecked()).apply();  
	}
			
	public void onClick(View v) {
		switch (v.getId()) {		
			case R.id.ButtonBack:
				// This reads the checkbox rather than the saved preference, so a box just
				// unchecked already silences this click, before onPause saves it.
				if(soundCheckBox.isChecked())
				{
					playSound(1);
				}
				finish();			
				break;				
			}		
	}   	   
}
