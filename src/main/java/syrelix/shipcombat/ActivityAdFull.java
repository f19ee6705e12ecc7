/*
 * Shows a full-screen medium-rectangle ad with a payments button and a close control. onCreate
 * builds the AdView, attaches this activity as its listener and requests an ad. The listener
 * callbacks reveal the close control one second after an ad arrives, or finish the screen when no
 * ad can be loaded. The back key is swallowed, so the player leaves through the close control, the
 * payments button or a failed ad load.
 */
package syrelix.shipcombat;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import syrelix.shipcombat.payments.ActivityPayments;

public class ActivityAdFull extends ActivityMain implements View.OnClickListener, AdListener {

    String ADMOB_BANNER_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";

    private TextView ButtonClose;
    private AdView adView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_full);

        final ImageButton ButtonPayments = (ImageButton) findViewById(R.id.ButtonPayments);
        ButtonPayments.setOnClickListener(this);

        ButtonClose = (TextView) findViewById(R.id.ButtonClose);
        ButtonClose.setOnClickListener(this);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);

        // The listener is attached before loadAd, so onReceiveAd and onFailedToReceiveAd for this
        // request reach this activity.
        adView = new AdView(this, AdSize.IAB_MRECT, ADMOB_BANNER_UNIT_ID);
        adView.setAdListener(this);
        adLayout.addView(adView);

        final AdRequest request = new AdRequest();
        request.setTesting(true);
        adView.loadAd(request);
    }

    @Override
    protected void onDestroy() {
        // onCreate always assigns adView, so it is non-null here when the ad view is released.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.ButtonPayments:
            // An empty inherited MY_USERNAME means there is no profile yet, so the inherited
            // goToPayments flag is set and the profile screen is shown instead of payments.
            if (!MY_USERNAME.equals("")) {
                startActivity(new Intent(getApplicationContext(), ActivityPayments.class));
            } else {
                goToPayments = true;
                showUserProfile();
            }
            break;
        case R.id.ButtonClose:
            finish();
            break;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returning true for KEYCODE_BACK consumes it, so back never closes this screen; every
        // other key goes to the superclass.
        boolean handled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            handled = true;
            break;
        }
        if (handled) {
            return handled;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onDismissScreen(final Ad ad) {
        return;
    }

    @Override
    public void onFailedToReceiveAd(final Ad ad, final com.google.ads.AdRequest.ErrorCode error) {
        // With no ad to show, the screen closes itself rather than leaving an empty ad area.
        finish();
        return;
    }

    @Override
    public void onLeaveApplication(final Ad ad) {
        return;
    }

    @Override
    public void onPresentScreen(Ad ad) {
        return;
    }

    @Override
    public void onReceiveAd(Ad ad) {
        // The inherited handler reveals the close control 1000 ms after the ad arrives, so the ad
        // stays up at least a second before it can be dismissed.
        handler.postDelayed(new Runnable() {
            public void run() {
                ButtonClose.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

}
