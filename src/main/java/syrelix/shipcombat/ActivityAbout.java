/*
 * Shows the about screen. It fills in the version line and sends two link text views and four
 * buttons to one click handler. It also reports start and stop to Google Analytics. In onClick the
 * two links open a web address built from a string resource, and the rate button opens a store
 * page. The invite button opens a share chooser with an HTML message, and the back button plays a
 * sound if sound is on and closes the screen. The rate and invite branches pick the store address
 * the same way, from the forAmazon string resource.
 */
package syrelix.shipcombat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

public class ActivityAbout extends GameActivity implements View.OnClickListener {
	
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.about);
	        // bottomLayout is a field inherited from GameActivity, and the user bar layout is
	        // inflated into it before setupButtons(true) is called.
	        bottomLayout = (LinearLayout)findViewById(R.id.userBar);
	        getLayoutInflater().inflate(R.layout.user_bar, bottomLayout);
	        
			setupButtons(true);
			
	        Button ButtonBack = (Button) findViewById(R.id.ButtonBack);
			ButtonBack.setOnClickListener(this);
	        
			TextView versionInfo = (TextView) findViewById(R.id.version_info);
			// The version template holds a %v placeholder, which is replaced with
			// GameActivity.getVersionName(). String.valueOf turns a null name into the text "null"
			// instead of throwing.
			versionInfo.setText(getString(R.string.app_version_info).replace("%v", String.valueOf(GameActivity.getVersionName())));
			
			TextView shipcombatUrl = (TextView) findViewById(R.id.shipcombat_url);
			shipcombatUrl.setOnClickListener(this);

			TextView syrelixUrl = (TextView) findViewById(R.id.syrelix_url);
			syrelixUrl.setOnClickListener(this);
			
			Button ButtonRateComment = (Button) findViewById(R.id.ButtonRateComment);
			ButtonRateComment.setOnClickListener(this);
			
			Button ButtonInviteFriend = (Button) findViewById(R.id.ButtonInviteFriend);
			ButtonInviteFriend.setOnClickListener(this);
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
	    public void onClick (View v) {
	        Intent intent;
	    	switch (v.getId()) {
	        case R.id.shipcombat_url:
	        	intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setData(Uri.parse("http://" + getString(R.string.shipcombat_url_sm)));
	        	startActivity(intent);
	        	break;
	        case R.id.syrelix_url:
	        	intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setData(Uri.parse("http://" + getString(R.string.syrelix_url_sm)));
	        	startActivity(intent);
	        	break;
	        case R.id.ButtonRateComment:
	        	intent = new Intent(Intent.ACTION_VIEW);
	        	// Only the exact string "1" in forAmazon selects amazonURL. Any other value falls
	        	// back to marketURL.
	        	intent.setData(Uri.parse(getString(R.string.forAmazon).equals("1") ? getString(R.string.amazonURL) : getString(R.string.marketURL)));
	        	startActivity(intent);
	        	break;
	        case R.id.ButtonInviteFriend:
	        	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	        	// The message is typed text/html and its body is the HTML-parsed text.
	        	// createChooser lets the user pick the sending app and uses the app name as the
	        	// chooser title.
	        	emailIntent.setType("text/html");
	        	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.inviteFriendSubject));
	        	String shareURL = getString(R.string.forAmazon).equals("1") ? getString(R.string.amazonURL) : getString(R.string.marketURL);
	        	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("Hi,<br/>I found this great battleships game - ShipCombat Multiplayer.<br/><br/>You can find it here:<br/><a href=\"" + shareURL + "\">"+ shareURL));
	        	startActivity(Intent.createChooser(emailIntent, getText(R.string.app_name)));
	            break;
	        case R.id.ButtonBack:
	        	// The click sound plays unless the sound preference is stored as false. A missing
	        	// key counts as sound on.
	        	if (prefs.getBoolean(GameActivity.soundKey, true)) playSound (1);
	            finish();
	            break;
	      }
	    }
}
