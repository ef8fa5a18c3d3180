/*
 * Shows an HTML creative full screen inside a DioGenericActivity. render builds an overlay that
 * holds a padded WebView and a top-right close area, scales it in, and loads the markup that the
 * constructor read. A five-second CountDownTimer keeps back navigation and the close controls
 * inert while it shows the seconds left, then arms them to call closeAd. A navigation whose URL
 * lacks the text "<html>" is handed to DioActivity as a redirect, and the ad is closed. closeAd
 * scales the overlay out, finishes the activity and reports onAdClose, while render reports
 * onAdShown only when every step before it succeeds.
 */
package io.display.sdk.ads;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.display.sdk.Controller;
import io.display.sdk.DioActivity;
import io.display.sdk.DioGenericActivity;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.supers.InterstitialAd;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialHtml extends InterstitialAd {

    private WebView webView;
    private RelativeLayout overlay, webContainer, closeArea;
    private TextView closeButton;
    /**
     * Both come from the "markup" and "imp" keys of the content JSON.
     */
    private String markup, impressionUrl;
    /**
     * redirecting is set when a link is handed off, and cleared by render and by each finished
     * page load; jsEnabled comes from the content and is applied before the markup loads.
     */
    private boolean redirecting, jsEnabled;


    /**
     * Keys are read in order, and getString or getBoolean throws on a missing key, so later fields
     * keep their defaults: a missing "imp" leaves impressionUrl null and jsEnabled false, so the
     * markup runs with JavaScript off. The exception is only printed, and the object is still
     * built.
     */
    InterstitialHtml(String placementId, JSONObject content) {
        super(placementId, content);
        try {
            markup = content.getString("markup");
            impressionUrl = content.getString("imp");
            jsEnabled = content.getBoolean("jsEnabled");
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs, because the markup already arrived inside the content JSON.
     */
    @Override
    public void preload(AdPreloadListener listener) throws DioSdkException {
        Log.d("io.dsplay.sdk", "preloading interstitial creative");
    }

    @Override
    public void render(final DioGenericActivity act) {
        try {
            this.activity = act;
            // A 26 dp base for the close controls and a 20 dp inset around the WebView, both
            // converted to pixels by getPxFromDp.
            int buttonSizeDp = 26;
            int innerPaddingDp = 20;
            int buttonSizePx = getPxFromDp(buttonSizeDp);
            int innerPaddingSizePx = getPxFromDp(innerPaddingDp);
            // Back stays disabled until the countdown's onFinish turns it on again; act may be
            // null, so each later use of activity is guarded.
            if(act != null) {
                this.activity.setBackEnabled(false);
            }
            overlay = new RelativeLayout(this.getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            );
            overlay.setLayoutParams(layoutParams);
            overlay.setBackgroundColor(Color.parseColor("#88AAAAAA"));

            webContainer = new RelativeLayout(this.getContext());
            RelativeLayout.LayoutParams webContainerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            );
            webContainer.setLayoutParams(webContainerParams);
            // Insets the WebView by 20 dp on every side, so the overlay's background shows around
            // the creative.
            webContainer.setPadding(innerPaddingSizePx,innerPaddingSizePx,innerPaddingSizePx,innerPaddingSizePx);
            webView = new WebView(this.getContext());
            RelativeLayout.LayoutParams browserParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            );
            browserParams.addRule(RelativeLayout.CENTER_VERTICAL);
            browserParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            webView.setLayoutParams(browserParams);

            // The props hold width, height and "inch" as strings; Integer.valueOf or
            // Double.valueOf throws on a missing or non-numeric value, and the catch then finishes
            // the activity.
            HashMap<String, String> device = Controller.getInstance().deviceDescriptor.getProps();

            // The pivot is the integer half of the screen size, for example a width of 1080 gives
            // 540.
            int pivotX = Math.round(Integer.valueOf(device.get("w")) / 2);
            int pivotY = Math.round(Integer.valueOf(device.get("h")) / 2);

            // Grows the overlay from nothing to full size about that centre point over 300 ms.
            Animation animation = new ScaleAnimation(
                0.0f, 1.0f, 0.0f, 1.0f, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY
            );
            animation.setDuration(300);
            overlay.startAnimation(animation);
            closeButton = new TextView(this.getContext());
            closeButton.setTextColor(Color.WHITE);
            // The button is twice the base and the close area three times it, so 52 dp inside 78
            // dp, giving a tap target larger than the visible circle.
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                buttonSizePx * 2, buttonSizePx * 2
            );
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButton.setLayoutParams(buttonParams);
            closeButton.setGravity(Gravity.CENTER);
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                closeButton.setBackground(createOvalBackground());
            } else {
                closeButton.setBackgroundDrawable(createOvalBackground());
            }

            // Taps do nothing until the countdown ends, when onFinish replaces this listener and
            // the close area's listener.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            closeArea = new RelativeLayout(this.getContext());
            RelativeLayout.LayoutParams closeAreaParams = new RelativeLayout.LayoutParams(
                buttonSizePx * 3, buttonSizePx * 3);
            closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeArea.setLayoutParams(closeAreaParams);

            // Screens over 4 inches get padding of 100 left, 15 top, 15 right and 100 bottom
            // pixels; other screens get 50, 7, 7 and 50, which pushes the button toward the
            // top-right corner.
            closeArea.setPadding(
                Double.valueOf(device.get("inch")) > 4 ? 100 : 50,
                Double.valueOf(device.get("inch")) > 4 ? 15 : 7,
                Double.valueOf(device.get("inch")) > 4 ? 15 : 7,
                Double.valueOf(device.get("inch")) > 4 ? 100 : 50
            );

            closeArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Runs for 5 s and ticks every 250 ms; each tick shows the seconds left rounded up, so
            // 4750 ms shows 5 and 3200 ms shows 4.
            new CountDownTimer(5000, 250) {
                @Override
                public void onTick(long millisUntilFinished) {
                    closeButton.setText(Integer.toString((int) Math.ceil(millisUntilFinished / 1000.0)));
                }

                @Override
                public void onFinish() {
                    // Shows X, allows back again, and only then arms both close listeners, so the
                    // ad cannot be dismissed before the five seconds pass.
                    closeButton.setText("X");
                    if(activity != null) {
                        activity.setBackEnabled(true);
                    }
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeAd();
                        }
                    });
                    closeArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeAd();
                        }
                    });
                }
            }.start();

            // Builds the tree overlay > webContainer > webView and overlay > closeArea >
            // closeButton; closeArea is added second, so it draws above the WebView and receives
            // taps in its corner first.
            closeArea.addView(closeButton, 0);
            webContainer.addView(webView, 0);
            overlay.addView(webContainer, 0);
            overlay.addView(closeArea, 1);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A URL containing "<html>" is only logged; any other URL opens DioActivity
                    // with cmd "redirect" and the URL as "clk", then the ad closes.
                    if (url.contains("<html>")) {
                        Log.d("io.display.sdk.ads", "loading: " + url);
                    } else {
                        getContext().startActivity(
                            new Intent(getContext(), DioActivity.class)
                                .putExtra("cmd", "redirect")
                                .putExtra("clk", url)
                        );
                        closeAd();
                        redirecting = true;
                    }
                    // Returning true in both branches stops the WebView from ever loading the URL
                    // itself.
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // The request-based overload, used from API 24, delegates to the string form,
                    // so both paths share one rule.
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    // Resource loads are never blocked here, only logged when the URL contains
                    // "<html>".
                    if(url.contains("<html>")) {
                        Log.d("io.display.sdk.ads", "loading: " + url);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    redirecting = false;
                }
            });
            // The overlay goes on screen before the markup loads, so the scale animation and
            // countdown run while the page renders.
            if(this.activity != null) {
                this.activity.setContentView(overlay);
            }
            redirecting = false;
            // The JavaScript flag is set before loading, so scripts in the markup follow it from
            // the first parse.
            webView.getSettings().setJavaScriptEnabled(jsEnabled);
            // The markup loads as UTF-8 HTML with a null base URL.
            webView.loadDataWithBaseURL(null, markup, "text/html", "UTF-8", null);
            // The close area shows only when the context is null or a DioGenericActivity, and is
            // removed from layout otherwise.
            if(this.getContext() == null || (this.getContext() instanceof DioGenericActivity)) {
                closeArea.setVisibility(View.VISIBLE);
            } else {
                closeArea.setVisibility(View.GONE);
            }
            Controller.getInstance().triggerPlacementAction("onAdShown", getPlacementId());
        } catch(Exception e) {
            // Any exception while building or loading ends the activity, so onAdShown is not
            // reported.
            if(this.activity != null) {
                this.activity.finish();
            }
        }
    }


    /**
     * Shrinks the overlay to nothing about the screen centre, finishes the activity, and reports
     * onAdClose for this placement.
     */
    private void closeAd() {
        HashMap<String, String> device = Controller.getInstance().deviceDescriptor.getProps();
        int pivotX = Math.round(Integer.valueOf(device.get("w"))/2);
        int pivotY = Math.round(Integer.valueOf(device.get("h"))/2);
        Animation animation = new ScaleAnimation(
            1.0f, 0.0f, 1.0f, 0.0f, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY
        );
        animation.setDuration(300);
        overlay.startAnimation(animation);
        if(this.activity != null) {
            this.activity.finish();
        }
        Controller.getInstance().triggerPlacementAction("onAdClose", this.getPlacementId());
    }

    /**
     * Builds a new black oval with a one-pixel white outline on each call, used behind the close
     * button text.
     */
    private Drawable createOvalBackground() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.BLACK);
        gradientDrawable.setStroke(1, Color.WHITE);
        return gradientDrawable;
    }
}
