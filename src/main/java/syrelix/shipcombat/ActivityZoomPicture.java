/*
 * Shows a large profile picture for the user id passed in the launching intent, with the passed
 * username as the window title. Picasso loads the image in the background and shows a placeholder
 * until it arrives. The Close button finishes the activity, and start and stop are reported to
 * Analytics.
 */
package syrelix.shipcombat;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.squareup.picasso.Picasso;

public class ActivityZoomPicture extends GameActivity {

	private String fbUid;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
           
        setContentView(R.layout.zoom_picture);
        
        Bundle extras = getIntent().getExtras();
        // Both extras are read without checks, so the intent must carry extras or getExtras()
        // returns null and this line throws.
        fbUid = extras.getString("fbUID");
        String username = extras.getString("username");
        
        Log.i(logTag, "fbUID: " + fbUid);
		
		// set window title
		setTitle(username);
        
        final ImageView picture = (ImageView) findViewById(R.id.picture);
        
        String picture_url = "https://graph.facebook.com/" + fbUid + "/picture?type=large";
        picture.setTag(picture_url);
		// The placeholder drawable stays visible until the download completes.
		Picasso.with(this).load(picture_url).placeholder(R.drawable.no_picture_sm).into(picture);
		
       	Button ButtonClose = (Button) findViewById(R.id.ButtonClose);
       	ButtonClose.setOnClickListener(new OnClickListener() {

   			public void onClick(View v) {
   				
   				finish();
   			}
       	});
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
		// report activity start to Analytics
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// report activity stop to Analytics
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
} // end of class declaration
