/*
 * Shows an HTML markup creative in a WebView as an in-feed ad. The constructor reads the markup,
 * impression URL and JavaScript flag from the ad JSON. preload fetches nothing and only logs, so
 * all the work happens in render. render builds a grey outer frame around a padded frame that
 * holds the WebView, plays a scale-in animation and loads the markup. It then fires the impression
 * beacon, onAdShown and the completion listener, all in the same call. Links tapped inside the
 * page do not navigate the WebView; they open DioActivity with a redirect command.
 */
package io.display.sdk.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import io.display.sdk.Controller;
import io.display.sdk.DioActivity;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.supers.InfeedAd;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InfeedHtml extends InfeedAd {

    private FrameLayout paddingLayout,outerLayout;
    private WebView webView;
    private String markup,impUrl;
    private boolean jsEnabled;
    private boolean redirecting;

    /**
     * The keys are read in order and the first missing one stops the rest: if "imp" is absent,
     * impUrl stays null and jsEnabled stays false, and the error is only printed.
     */
    InfeedHtml(String placementId, JSONObject json){
        super(placementId, json);
        try {
            this.markup = json.getString("markup");
            this.impUrl = json.getString("imp");
            this.jsEnabled = json.getBoolean("jsEnabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void preload(AdPreloadListener listener) throws DioSdkException {
        Log.d("io.display.sdk.ads", "preloading infeed creative");
    }

    @Override
    public Boolean isVisible() {
        return true;
    }

    /**
     * A fixed size, the same for every creative and unrelated to the WebView's measured size or
     * the markup.
     */
    @Override
    public int getHeight() {
        return 628;
    }

    @Override
    public int getWidth() {
        return 1200;
    }

    @Override
    public FrameLayout getView() {
        return this.outerLayout;
    }

    @Override
    public void render(Context context) {
        try {
            ctx = context;
            // Padding of 2dp on each side lets the translucent grey outer background show as a
            // frame around the WebView.
            int padding = getPxFromDp(2);
            outerLayout = new FrameLayout(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            outerLayout.setLayoutParams(layoutParams);
            outerLayout.setBackgroundColor(Color.parseColor("#88AAAAAA"));

            paddingLayout = new FrameLayout(getContext());
            RelativeLayout.LayoutParams paddingLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            paddingLayout.setLayoutParams(paddingLayoutParams);
            paddingLayout.setPadding(padding,padding,padding,padding);


            webView = new WebView(getContext());
            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            webViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            webViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            webView.setLayoutParams(webViewParams);

            HashMap<String, String> screenProps = Controller.getInstance().deviceDescriptor.getProps();
            // Pivot is half the screen size from the device descriptor in pixels, e.g. h=1920
            // gives 960. Missing or non-numeric values throw and end in onAdClose through the
            // catch below.
            int pivotX = Math.round(Integer.valueOf(screenProps.get("w")) / 2);
            int pivotY = Math.round(Integer.valueOf(screenProps.get("h")) / 2);

            ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, pivotX, pivotY);
            scaleAnimation.setDuration(300);
            outerLayout.startAnimation(scaleAnimation);

            paddingLayout.addView(webView,0);
            outerLayout.addView(paddingLayout, 0);

            webView.setWebViewClient(new WebViewClient(){

                // Returning true always stops the WebView from navigating. URLs containing
                // "<html>" are only logged; any other URL starts DioActivity with cmd "redirect"
                // and the URL as "clk", and sets redirecting.
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    if( url.contains("<html>")){
                        Log.d("io.display.sdk.ads", "loading: "+url);
                    }else{
                        getContext().startActivity(new Intent(getContext(),DioActivity.class)
                                .putExtra("cmd","redirect")
                                .putExtra("clk",url));
                        redirecting = true;
                    }
                    return true;
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }

                public void onLoadResource(WebView view, String url){
                    if( url.contains("<html>"))
                        Log.d("io.display.sdk.ads", "loading: "+url);
                }

                public void onPageFinished(WebView view, String url){
                    // Each finished page load resets the flag that a click-out sets.
                    redirecting = false;
                }
            });
            redirecting = false;
            // JavaScript is on only when the ad JSON said so; if the constructor stopped early,
            // the flag keeps its default of false.
            webView.getSettings().setJavaScriptEnabled(this.jsEnabled);
            // The markup is loaded as an HTML string with no base URL, so links in the page reach
            // shouldOverrideUrlLoading above.
            webView.loadDataWithBaseURL(null,markup,"text/html","UTF-8",null);
            // The impression and onAdShown fire right after the load starts, without waiting for
            // onPageFinished.
            callImpBeacon();
            Controller.getInstance()
                    .triggerPlacementAction("onAdShown",
                            getPlacementId());
            completeListner.onComplete();
        }catch(Exception e){
            e.printStackTrace();
            Controller.getInstance().triggerPlacementAction("onAdClose", getPlacementId());
        }
    }
}
