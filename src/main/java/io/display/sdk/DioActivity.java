package io.display.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import io.display.sdk.ads.Ad;
import io.display.sdk.ads.supers.InterstitialAdInterface;

/**
 * Opens a click's URL (extras "cmd" = "redirect" and "clk"), or renders the interstitial of the
 * placement in the extra "placementId", again after each recreation. It handles orientation and
 * screen-size changes itself (see AndroidManifest.xml), so a turn does not render the ad anew.
 */
public class DioActivity extends DioGenericActivity {

    private Ad ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if ("redirect".equals(intent.getStringExtra("cmd"))) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("clk"))));
            } catch (ActivityNotFoundException e) {
                Controller.getInstance().logError("no activity opens " + intent.getStringExtra("clk"));
            }
            finish();
            return;
        }
        ad = Controller.getInstance().getAd(intent.getStringExtra("placementId"));
        if (ad == null) {
            finish();
            return;
        }
        try {
            ad.render(this);
        } catch (DioSdkException e) {
            Controller.getInstance().logError(e.getMessage());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (ad != null && !suppressShutdownHandling) {
            ad.detachActivityRefs();
            // the classic interstitials (InterstitialAd) tell of their own close
            if (isFinishing() && ad instanceof InterstitialAdInterface) {
                Controller.getInstance().triggerPlacementAction("onAdClose", ad.getPlacementId());
            }
        }
        super.onDestroy();
    }
}
