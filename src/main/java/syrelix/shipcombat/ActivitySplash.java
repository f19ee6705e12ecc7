/*
 * Shows a splash layout and then replaces itself with ActivityMenu through a Runnable posted on a
 * Handler. The finished flag, set in onDestroy, stops that Runnable from opening the menu if the
 * splash has already been destroyed before it runs. The volume keys control the music stream on
 * this screen.
 */
package syrelix.shipcombat;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.analytics.GoogleAnalytics;

public class ActivitySplash extends Activity {
	/**
	 * Starts false and turns true only in onDestroy.
	 */
	private boolean finished ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final Handler handler = new Handler();
		final Runnable openMenu = new Runnable(){
			public void run(){
				if(!finished){
					// Finishing first keeps the splash out of the back stack, so Back from the
					// menu does not return to it.
					finish();
					startActivity(new Intent(getApplicationContext(), ActivityMenu.class));
				}
			}
		};
        // When server_url equals this one fixed address, the menu opens with no delay; otherwise
        // it waits splash_duration milliseconds, parsed from a string resource.
        if(getString(R.string.server_url).equals("http://www.game-server.example/labs/")){
        	handler.post(openMenu);
		} 
		else{	
			handler.postDelayed(openMenu, Integer.parseInt(getString(R.string.splash_duration)));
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
	
	@Override
	protected void onDestroy(){
		super.onDestroy();

		finished = true;
	}
}
