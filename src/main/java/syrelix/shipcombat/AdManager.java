package syrelix.shipcombat;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Wraps the banner and interstitial ads for one activity.
 */
public class AdManager {
	
	private Activity activity;
	private AdView adView;
	private InterstitialAd interstitialAd;
	
	// Constructor
	public AdManager(Activity activity) {
		
		this.activity = activity; 
	}
	
	public void loadBanner() {
		
		GameActivity.log("");
		
		try {
			
			// find the banner view
			adView = (AdView)activity.findViewById(R.id.adview);
			
			// Create an ad request.
			AdRequest.Builder adBuilder = new AdRequest.Builder();
			AdRequest adRequest = adBuilder.build();

			// Start loading the ad in the background.
			adView.loadAd(adRequest);
		}
		catch(Exception e) {

			GameActivity.log("Exception: " + e);
		}
	}
	
	public boolean isBannerMissing() {
		
		return (adView == null);
	}

    public void destroyBanner() {

        if (!isBannerMissing()) adView.destroy();
    }
	
	/**
	 * Assumes loadBanner found the view; hide and show do not check isBannerMissing.
	 */
	public void hideBanner() {
		
		adView.setVisibility(View.GONE);
	}
	
	public void showBanner() {
		
		adView.setVisibility(View.VISIBLE);
	}
	
	public void loadInterstitial() {
		
		// Create an ad.
		interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		
		// Create an ad request.
		AdRequest.Builder adBuilder = new AdRequest.Builder();
		AdRequest adRequest = adBuilder.build();

		// Start loading the ad in the background.
		interstitialAd.loadAd(adRequest);
	}
	
	/**
	 * Requires loadInterstitial to have run first; when the ad is not loaded yet nothing is shown.
	 */
	public void showInterstitial() {
		
		if(interstitialAd.isLoaded()) interstitialAd.show();
	}
	
} // end of class declaration
