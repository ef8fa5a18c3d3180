/*
 * Shows an image creative as an in-feed ad. preload fetches the bitmap under the "ctv" key, then
 * fires onAdReady and tells the caller's listener. render builds the view tree: a FrameLayout
 * wrapping a grey RelativeLayout that holds the image and a spinner on top of it. It then calls
 * displayAd at once if the bitmap is already there, or registers a listener that calls displayAd
 * when it arrives. displayAd shows the image, makes it clickable and reports the impression.
 * getView, getWidth and getHeight only return real values after render, and errors in render or
 * displayAd end as an onAdClose action.
 */
package io.display.sdk.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import io.display.sdk.Controller;
import io.display.sdk.DioImageView;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.supers.InfeedAd;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class InfeedBanner extends InfeedAd {

    final static public String TAG = "io.dsplay.sdk";

    /**
     * Visible while the creative is still loading, hidden by displayAd, and shown again by
     * onBannerClick while the redirect runs.
     */
    private ProgressBar progressBar;
    /**
     * Null until render runs, so getView returns null before then.
     */
    protected FrameLayout mainLayout;
    protected RelativeLayout innerLayout;
    private DioImageView imageView;

    public InfeedBanner(final String placementId, final JSONObject json) {
        super(placementId, json);
    }

    public String getActivityType() {
        return "translucent";
    }

    /**
     * optString returns an empty string, not an exception, when the JSON has no "video" key.
     */
    public String getVideoAdUrl() {
        return data.optString("video");
    }

    @Override
    public Boolean isVisible() {
        return true;
    }

    @Override
    public int getHeight() {
        // Returns 0 until render() has created the image view and its image is set. After that,
        // the size comes from whatever drawable the view holds.
        return imageView != null && imageView.getDrawable() != null ? imageView.getDrawable().getIntrinsicHeight() : 0;
    }

    @Override
    public int getWidth() {
        // Same rule as getHeight: 0 until a drawable is set, then the drawable's own pixel width.
        return imageView != null && imageView.getDrawable() != null ? imageView.getDrawable().getIntrinsicWidth()  : 0;
    }

    @Override
    public FrameLayout getView() {
        return mainLayout;
    }

    @Override
    public void preload(AdPreloadListener listener) throws DioSdkException {
        try {
            Log.d(TAG, "preloading infeed creative");
            // getString throws JSONException when "ctv" is missing or null; the catch below logs
            // the whole ad JSON and rethrows it as DioSdkException, so a caller never gets a raw
            // JSON error.
            final String ctvUrl = data.getString("ctv");
            loadBitmap("ctv", ctvUrl, new Ad.BitmapLoadListener(){
                public void onSuccess(){
                    // The placement action fires before the caller's listener and passes an empty
                    // string rather than the placement id.
                    Controller.getInstance().triggerPlacementAction("onAdReady","");
                    Log.d(TAG, "Successfully loaded infeed creative");
                    if(listener != null)
                        listener.onLoaded();
                }

                public void onError(){
                    Log.w(TAG, "Failed to load infeed creative");
                    Controller.getInstance().logError("could not retrieve ctv : "+ctvUrl);
                    if(listener != null)
                        listener.onError();
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Error");
            Controller.getInstance().logError("bad json infeed ad data: "+data.toString());
            throw new DioSdkException("melformatted");
        }
    }

    @Override
    public void render(Context context) {
        try {
            ctx = context;
            Log.i(TAG, "Rendering infeed ad");
            // A 2dp margin on every side of the image; at a density of 3.0 this is 6px, and the
            // grey inner background shows through as a thin frame.
            int paddingH = dpToPx(ctx, 2);
            int paddingV = dpToPx(ctx, 2);
            mainLayout = new FrameLayout(ctx);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mainLayout.setLayoutParams(layoutParams);

            HashMap<String, String> screenProps = Controller.getInstance().deviceDescriptor.getProps();
            // Half the screen size from the device descriptor, e.g. w=1080 gives 540. A missing or
            // non-numeric value makes Integer.valueOf throw, which the catch at the end of render
            // turns into onAdClose.
            int pivotX = Math.round(Integer.valueOf(screenProps.get("w")) / 2);
            int pivotY = Math.round(Integer.valueOf(screenProps.get("h")) / 2);

            // Grows the layout from zero to full size over 300 ms. These float pivots are absolute
            // pixel coordinates, so the ad grows out of the screen centre rather than its own
            // centre.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, pivotX, pivotY);
            scaleAnimation.setDuration(300);
            mainLayout.startAnimation(scaleAnimation);

            imageView = new DioImageView(ctx);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            imageLayoutParams.setMargins(paddingH,paddingV,paddingH,paddingV);
            imageView.setLayoutParams(imageLayoutParams);
            imageView.setAdjustViewBounds( true );

            progressBar = new ProgressBar(ctx);
            RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            progressBar.setLayoutParams(progressBarLayoutParams);

            innerLayout = new RelativeLayout(ctx);
            RelativeLayout.LayoutParams innerLayoutLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            innerLayout.setLayoutParams(innerLayoutLayoutParams);
            innerLayout.setBackgroundColor(Color.parseColor("#88AAAAAA"));
            // The image goes in at index 0 and the spinner at index 1, so the spinner is drawn on
            // top of the image.
            innerLayout.addView(imageView,0);
            innerLayout.addView(progressBar,1);
            mainLayout.addView(innerLayout,0);

            // If the bitmap is not cached yet, display is deferred to a listener stored under the
            // same "ctv" key used in preload; a load error closes the placement instead.
            if(getBitmap("ctv") == null){
                imgBitmapListeners.put("ctv", new BitmapLoadListener() {
                    public void onSuccess(){
                        displayAd();
                    }

                    public void onError(){
                        Controller.getInstance().triggerPlacementAction("onAdClose", getPlacementId());
                    }
                });
            }else{
                displayAd();
            }
            // Runs as soon as the layout is built, even when the image is still pending and
            // displayAd has not run yet.
            completeListner.onComplete();
        }catch(Exception e){
            Controller.getInstance().triggerPlacementAction("onAdClose", getPlacementId());
        }
    }

    private int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }
    private final static AtomicInteger viewIdCounter = new AtomicInteger(1);

    /**
     * Hands out view ids without locking: it reads the counter, works out the next value and
     * retries when another thread changed it in between. At 0x00FFFFFF it returns that value and
     * stores 1, which keeps ids in the same 24-bit range as the platform generator.
     */
    public static int generateViewId(){
        while (true) {
            final int result = viewIdCounter.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (viewIdCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Must run after render, because it uses progressBar, imageView and mainLayout, which render
     * creates. Any exception here, e.g. a null field, is reported as onAdClose rather than thrown.
     */
    protected void displayAd(){
        try {
            progressBar.setVisibility(View.INVISIBLE);
            imageView.setImageBitmap(imgBitmaps.get("ctv"));
            // View.generateViewId only exists from API 17 (JELLY_BEAN_MR1), so older devices use
            // the local counter above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                imageView.setId(generateViewId());
            } else {
                imageView.setId(View.generateViewId());
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBannerClick();
                }
            });

            // The outer layout also handles clicks, so a tap on the margin around the image
            // redirects too.
            mainLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBannerClick();
                }
            });
            // The impression beacon and onAdShown fire only here, once the image has been set, not
            // when render runs.
            callImpBeacon();
            Controller.getInstance()
                    .triggerPlacementAction("onAdShown",
                            getPlacementId());
        }catch(Exception e){
            Controller.getInstance().triggerPlacementAction("onAdClose",getPlacementId());
        }
    }

    /**
     * Shows the spinner again before redirect() so the user sees progress while the click-through
     * opens.
     */
    private void onBannerClick(){
        progressBar.setVisibility(View.VISIBLE);
        redirect();
    }
}
