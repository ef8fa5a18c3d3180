/*
 * Shows a full-screen image interstitial in a DioGenericActivity with a close control that stays
 * inert for five seconds. preload loads the "ctv" creative bitmap and reports to the listener.
 * render builds the layout and either shows the ad at once when the bitmap is cached or registers
 * a listener that shows it when loading finishes. displayAd fills the image, makes taps redirect,
 * and sends the impression beacon and onAdShown. When the countdown ends, back is re-enabled and
 * the circle becomes an "X" whose tap closes the activity and fires onAdClose; exceptions in
 * render or displayAd do the same.
 */
package io.display.sdk.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.display.sdk.Controller;
import io.display.sdk.DioGenericActivity;
import io.display.sdk.DioImageView;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.supers.InterstitialAd;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialBanner extends InterstitialAd {

    /**
     * Square tap area around the countdown circle; it and the circle gain close handlers only when
     * the countdown finishes.
     */
    protected RelativeLayout noThanksBg;
    protected TextView nothanks;
    /**
     * Five-second countdown ticking every 250 ms, started only after the creative is displayed.
     */
    CountDownTimer countDownTimer;
    /**
     * Root view set as the activity content; the open and close scale animations run on it.
     */
    protected RelativeLayout layout;

    /**
     * Backdrop holding the image, spinner and close control in that drawing order.
     */
    protected RelativeLayout innerLayout;
    private ProgressBar loadingSpinner;
    private DioImageView adImage;

    @Override
    public String getActivityType() {
        return "translucent";
    }

    public InterstitialBanner(String placementId, JSONObject ad) {
        super(placementId, ad);
    }

    /**
     * A missing "ctv" key logs the whole ad data and becomes a DioSdkException; a failed bitmap
     * load instead reaches listener.onError.
     */
    @Override
    public void preload(final AdPreloadListener listener) throws DioSdkException {

        try {
            final String ctv;
            Log.d("io.dsplay.sdk", "preloading interstitial creative");
            ctv = data.getString("ctv");

            loadBitmap("ctv", ctv, new BitmapLoadListener() {
                @Override
                public void onError() {
                    Log.w("io.dsplay.sdk", "Failed to load interstitial creative");
                    Controller.getInstance().logError("could not retrieve ctv : " + ctv );
                    if (listener!= null) {
                        listener.onError();
                    }
                }

                @Override
                public void onSuccess() {
                    // onAdReady fires before the listener, and only after the bitmap has loaded.
                    Controller.getInstance().triggerPlacementAction("onAdReady", "");
                    Log.d("io.dsplay.sdk", "Successfully loaded interstitial creative");
                    if (listener!= null) {
                        listener.onLoaded();
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("io.dsplay.sdk", "Error");
            Controller.getInstance().logError("bad json interstitial ad data: " + data.toString() );
            throw new DioSdkException("melformatted");
        }
    }

    @Override
    public void render(final DioGenericActivity act) {
        try {
            this.activity = act;
            Log.i("io.dsplay.sdk", "Rendering interstitial ad");
            int margin = 12;
            int largeMargin = 17;
            int paddingSize = 20;
            int orientation = act.getResources().getConfiguration().orientation;

            int smallSizeInDp = 13;

            // bigSize is 26 dp in pixels; the circle is twice it and its container three times it,
            // so at density 2.0 that is 52, 104 and 156 px.
            final int bigSize = dpToPx(act, (smallSizeInDp * 2));
            final int padding = dpToPx(act, paddingSize);

            // Landscape gives 17 dp sides and 12 dp top/bottom; portrait swaps them.
            final int sideMargin = orientation == Configuration.ORIENTATION_LANDSCAPE ? dpToPx(act, largeMargin) : dpToPx(act, margin);
            final int topMargin = orientation == Configuration.ORIENTATION_LANDSCAPE ? dpToPx(act, margin) : dpToPx(act, largeMargin);

            layout = new RelativeLayout(act);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(lp);

            // Back stays disabled until the countdown finishes.
            act.setContentView(layout);
            act.setBackEnabled(false);

            HashMap<String, String> clientProps = Controller.getInstance().deviceDescriptor.getProps();
            // Integer division runs before Math.round, so an odd width truncates: w=1081 gives a
            // pivot x of 540.
            int width = Math.round(Integer.valueOf(clientProps.get("w")) / 2);
            int height = Math.round((Integer.valueOf(clientProps.get("h")) / 2));
            // Grows from nothing to full size over 300 ms about an absolute pixel pivot at the
            // screen center.
            Animation anim = new ScaleAnimation(0f, 1f, 0f, 1f, width, height);
            anim.setDuration(300);
            layout.startAnimation(anim);

            adImage = new DioImageView(act);
            adImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RelativeLayout.LayoutParams adImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // Keeps the image inset from the backdrop edges by the orientation-dependent margins.
            adImageParams.setMargins(sideMargin, topMargin, sideMargin, topMargin);
            adImage.setLayoutParams(adImageParams);
            adImage.setAdjustViewBounds(true);

            loadingSpinner = new ProgressBar(act);
            RelativeLayout.LayoutParams progressRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            progressRL.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            loadingSpinner.setLayoutParams(progressRL);

            nothanks = new TextView(act);
            noThanksBg = new RelativeLayout(act);

            // init NOTHANKS button
            nothanks.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(bigSize * 2, bigSize * 2);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            nothanks.setLayoutParams(textParams);
            nothanks.setGravity(Gravity.CENTER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                nothanks.setBackground(createCircleDrawable());
            } else {
                nothanks.setBackgroundDrawable(createCircleDrawable()); // deprecated from api lvl 16
            }
            // Being clickable, the circle takes taps during the countdown instead of passing them
            // to layout, whose click redirects once displayAd has run.
            nothanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            noThanksBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            //init background container

            RelativeLayout.LayoutParams bgRelParams = new RelativeLayout.LayoutParams(bigSize * 3, bigSize * 3);
            bgRelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            bgRelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            noThanksBg.setLayoutParams(bgRelParams);

            noThanksBg.addView(nothanks, 0);

            // topPadding is the gap between the view's top and the drawn bitmap; raising the
            // container by bigSize makes the circle straddle the image's top edge. A 1000 px view
            // showing a 600 px image gives 200, so the top margin is 148 at density 2.0.
            adImage.setOnMeasureDoneListener(new DioImageView.OnMeasureDoneListener() {
                @Override
                public void onMeasureDone(int width, int height, float horRatio, float verRatio) {
                    int topPadding = (adImage.getHeight() - height) / 2;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) noThanksBg.getLayoutParams();
                    layoutParams.setMargins(0, topPadding - bigSize, 0, 0);
                    noThanksBg.setLayoutParams(layoutParams);
                    noThanksBg.setPadding(padding * 2, padding, 0, padding);
                }
            });

            countDownTimer = new CountDownTimer(5000, 250) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows remaining seconds rounded up: 4750 ms shows 5, 4000 shows 4, 3999
                    // shows 4.
                    String timer = Integer.toString((int) Math.ceil(millisUntilFinished / 1000.0));
                    nothanks.setText(timer);
                }

                @Override
                public void onFinish() {
                    // Swaps the inert placeholders for close handlers; the circle and its
                    // container both shrink the layout over 300 ms, finish the activity and fire
                    // onAdClose.
                    nothanks.setText("X");
                    act.setBackEnabled(true);
                    nothanks.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            HashMap<String, String> clientProps = Controller.getInstance().deviceDescriptor.getProps();
                            int width = Math.round(Integer.valueOf(clientProps.get("w")) / 2);
                            int height = Math.round((Integer.valueOf(clientProps.get("h")) / 2));
                            Animation anim = new ScaleAnimation(1f, 0f, 1f, 0f, width, height);
                            anim.setDuration(300);
                            layout.startAnimation(anim);

                            act.finish();
                            Controller.getInstance().triggerPlacementAction("onAdClose", placementId);
                        }
                    });

                    noThanksBg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            HashMap<String, String> clientProps = Controller.getInstance().deviceDescriptor.getProps();
                            int width = Math.round(Integer.valueOf(clientProps.get("w")) / 2);
                            int height = Math.round((Integer.valueOf(clientProps.get("h")) / 2));
                            Animation anim = new ScaleAnimation(1f, 0f, 1f, 0f, width, height);
                            anim.setDuration(300);
                            layout.startAnimation(anim);

                            act.finish();
                            Controller.getInstance().triggerPlacementAction("onAdClose", placementId);
                        }
                    });
                }
            };

            innerLayout = new RelativeLayout(act);
            RelativeLayout.LayoutParams layoutLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            innerLayout.setLayoutParams(layoutLP);
            // Backdrop color fills the area around the image margins.
            innerLayout.setBackgroundColor(Color.parseColor("#88AAAAAA"));

            innerLayout.addView(adImage, 0);
            innerLayout.addView(loadingSpinner, 1);
            innerLayout.addView(noThanksBg, 2);

            layout.addView(innerLayout, 0);

            // When the bitmap is still loading, the listener registered under "ctv" lets the
            // load's outcome show the ad or close the activity; in both paths the countdown starts
            // only after displayAd.
            if (getBitmap("ctv") == null  ) {
                imgBitmapListeners.put("ctv", new BitmapLoadListener() {
                    @Override
                    public void onError() {
                        act.finish();
                        Controller.getInstance().triggerPlacementAction("onAdClose", placementId);
                    }

                    @Override
                    public void onSuccess() {
                        displayAd();
                        countDownTimer.start();
                    }
                });
            } else {
                displayAd();
                countDownTimer.start();
            }

        } catch (Exception e) {
            act.finish();
            Controller.getInstance().triggerPlacementAction("onAdClose", placementId);
        }
    }


    private int dpToPx(Context context, int dp) {
        // The cast truncates: 13 dp at density 1.5 is 19.5, giving 19.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private Drawable createCircleDrawable() {
        // Black oval with a 1 px white stroke behind the countdown text.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.BLACK);
        shape.setStroke(1, Color.WHITE);
        return shape;
    }

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

    /**
     * Returns the counter value before the increment; successive calls give 1, 2, and so on up to
     * 0x00FFFFFF, then wrap back to 1.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = viewIdCounter.get();
            // Aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // Fails when another thread moved the counter between get and compareAndSet; the loop
            // then retries with the fresh value.
            if (viewIdCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Reads the bitmap from imgBitmaps, makes taps on the image or anywhere on layout redirect,
     * then sends the impression beacon and onAdShown.
     */
    protected void displayAd() {
        try {
            loadingSpinner.setVisibility(View.INVISIBLE);
            noThanksBg.setVisibility(View.VISIBLE);

            adImage.setImageBitmap(imgBitmaps.get("ctv"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The platform generator exists from API 17; older devices use the local counter
                // above.
                adImage.setId(View.generateViewId());
            } else {
                adImage.setId(generateViewId());
            }

            adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdClicked();
                }
            });

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdClicked();
                }
            });

            // send impression beacon
            callImpBeacon();
            Controller.getInstance().triggerPlacementAction("onAdShown", placementId);
        } catch (Exception e) {
            activity.finish();
            Controller.getInstance().triggerPlacementAction("onAdClose", placementId);
        }

    }

    private void onAdClicked() {
        // The spinner is shown again while redirect runs.
        loadingSpinner.setVisibility(View.VISIBLE);

        redirect();
    }

}
