package io.display.sdk.ads.supers;

import android.content.Context;

import io.display.sdk.Controller;
import io.display.sdk.DioGenericActivity;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.components.Container;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The HTML and MRAID interstitial: the creative's page in a container with a close button, shown
 * in the library's activity.
 *
 * @see HtmlAd
 */
public class HtmlInterstitialAd extends HtmlAd implements InterstitialAdInterface {

    public HtmlInterstitialAd(String id, JSONObject data, JSONObject offering) {
        super(id, data, offering);
    }

    /**
     * The close button appears after xButtonAfter plus xButtonCountdown seconds, the time that
     * HtmlAd's auto-close counts on.
     */
    @Override
    public void setupContainerFeatures() {
        int closeButtonDelay = (data.optInt("xButtonAfter", 0) + data.optInt("xButtonCountdown", 5)) * 1000;
        container.setFeature("closeButton", true);
        container.setOption("closeButtonDelay", closeButtonDelay);
        container.setOnOpenListener(new Container.OnOpenListener() {
            @Override
            public void onOpen() {
                openTime = System.currentTimeMillis();
                Controller.getInstance().triggerPlacementAction("onAdShown", placementId);
            }
        });
        container.setOnCloseListener(new Container.OnCloseListener() {
            @Override
            public void onClose() {
                closeAd();
            }
        });
    }

    /**
     * An MRAID ad whose page has not finished loading is not shown: the activity just closes.
     */
    @Override
    public void render(Context dioActivity) throws DioSdkException {
        // The context must be a DioGenericActivity, or this cast throws.
        activity = (DioGenericActivity) dioActivity;
        context = new WeakReference<>(dioActivity);
        if (!isLoaded()) {
            activity.finish();
            return;
        }
        renderComponents();
        activity.setContentView(container.getLayout());
    }

    @Override
    public int getWidth() {
        return data.optInt("width");
    }

    @Override
    public int getHeight() {
        return data.optInt("height");
    }

    /**
     * The layout is let go with the activity, so that a recreated activity renders it anew.
     */
    @Override
    public void detachActivityRefs() {
        detachLayout();
        super.detachActivityRefs();
    }
}
