package io.display.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import io.display.sdk.ads.Ad;
import io.display.sdk.ads.AdFactory;
import io.display.sdk.ads.supers.InfeedAd;
import io.display.sdk.ads.supers.InterstitialAd;
import io.display.sdk.ads.supers.InterstitialAdInterface;
import io.display.sdk.ads.supers.RewardedVideoAd;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * The library's singleton, what a host app talks to: it keeps each placement's ad, preloads and
 * shows it, and tells the host's listener what happens to it.
 */
public class Controller {

    private static Controller instance;

    public DeviceDescriptor deviceDescriptor;
    private Context context;
    private AdEventListener listener;
    private final HashMap<String, Ad> ads = new HashMap<>();
    private final HashSet<String> nativeAdCachingPlacements = new HashSet<>();

    /**
     * The host's listener; actions are onAdReady, onAdError, onAdShown, onAdClick, onAdClose,
     * onAdCompleted and onRewardedVideoCompleted, which alone comes with a reward (else null).
     */
    public interface AdEventListener {
        void onAdEvent(String action, String placementId, RewardedVideoAd.Reward reward);
    }

    public static synchronized Controller getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    public void init(Context context, AdEventListener listener) {
        this.context = context.getApplicationContext();
        this.deviceDescriptor = new DeviceDescriptor(this.context);
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds the ad from the JSON the host received for the placement, keeps it and preloads it.
     * The host hears onAdReady or onAdError for the placement.
     */
    public void loadAd(final String placementId, JSONObject adJson) throws DioSdkException {
        Ad ad = AdFactory.create(placementId, adJson);
        ads.put(placementId, ad);
        ad.preload(new Ad.AdPreloadListener() {
            @Override
            public void onLoaded() {
                triggerPlacementAction("onAdReady", placementId);
            }

            @Override
            public void onError() {
                triggerPlacementAction("onAdError", placementId);
            }
        });
    }

    public Ad getAd(String placementId) {
        return ads.get(placementId);
    }

    /**
     * Shows the placement's interstitial in the library's activity.
     */
    public void showAd(Context from, String placementId) throws DioSdkException {
        Ad ad = ads.get(placementId);
        if (!(ad instanceof InterstitialAd || ad instanceof InterstitialAdInterface)) {
            throw new DioSdkException("no interstitial in placement " + placementId);
        }
        Class<?> activityClass = "translucent".equals(ad.getActivityType()) ? DioTranslucentActivity.class : DioActivity.class;
        Intent intent = new Intent(from, activityClass).putExtra("placementId", placementId);
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    /**
     * Renders the placement's in-feed ad into the context and returns a view that holds it, as
     * wide as it is given and as high as the ad's proportions make it.
     */
    public View getInfeedAdContainer(Context context, String placementId) throws DioSdkException {
        Ad ad = ads.get(placementId);
        if (!(ad instanceof InfeedAd)) {
            throw new DioSdkException("no in-feed ad in placement " + placementId);
        }
        final InfeedAd infeedAd = (InfeedAd) ad;
        infeedAd.render(context);
        FrameLayout container = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = 0;
                try {
                    if (infeedAd.getWidth() > 0) {
                        height = width * infeedAd.getHeight() / infeedAd.getWidth();
                    }
                } catch (NullPointerException e) {
                    // a VAST ad without "videos" has no size
                }
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        container.addView(infeedAd.getView());
        container.setVisibility(infeedAd.isVisible() ? View.VISIBLE : View.GONE);
        return container;
    }

    /**
     * Switches the download of a native ad's assets on or off for the placement (off unless set);
     * it counts for the next loadAd.
     */
    public void setNativeAdCaching(String placementId, boolean enabled) {
        if (enabled) {
            nativeAdCachingPlacements.add(placementId);
        } else {
            nativeAdCachingPlacements.remove(placementId);
        }
    }

    public boolean isNativeAdCachingSet(String placementId) {
        return nativeAdCachingPlacements.contains(placementId);
    }

    public void triggerPlacementAction(String action, String placementId) {
        triggerPlacementAction(action, placementId, null);
    }

    public void triggerPlacementAction(String action, String placementId, RewardedVideoAd.Reward reward) {
        Log.d("io.display.sdk", action + " in placement " + placementId);
        if (listener != null) {
            listener.onAdEvent(action, placementId, reward);
        }
    }

    public void logError(String message) {
        logError(message, "", null);
    }

    public void logError(String message, String trace, JSONObject data) {
        Log.e("io.display.sdk", message + (trace.isEmpty() ? "" : "\n" + trace) + (data != null ? " " + data : ""));
    }
}
