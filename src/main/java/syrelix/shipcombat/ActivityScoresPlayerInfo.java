/*
 * Displays the profile of the player picked in the scores list, taken from the static
 * currentPlayer that LoadPlayerInfoTask sets. If no player is set, the screen finishes
 * immediately. Otherwise it inflates the profile layout into its container before showPlayerInfo
 * fills it, and the close button finishes the screen. Analytics records start and stop.
 */
package syrelix.shipcombat;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;

public class ActivityScoresPlayerInfo extends GameActivity {
    
	@Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scores_player_info);  
             
        if(currentPlayer == null)
        {
        	finish();
        }
        else
        {
            LinearLayout playerProfile = (LinearLayout) findViewById(R.id.playerProfile);   
        	getLayoutInflater().inflate(R.layout.player_profile, playerProfile);           	
        	
        	showPlayerInfo(currentPlayer);
        	
        	Button ButtonClose = (Button)findViewById(R.id.ButtonClose);
       	 	ButtonClose.setOnClickListener(new OnClickListener(){
        		public void onClick(View v) {
        			finish();
        		}
        	});             	             	         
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
}
