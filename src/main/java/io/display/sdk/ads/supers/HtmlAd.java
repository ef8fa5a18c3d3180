/*
 * Shows an interstitial ad whose content is HTML markup in a CustomWebView, either as plain HTML
 * or as an MRAID creative that is served through the MraidAdController.MraidAd callbacks. For
 * MRAID, preload builds the web view, layout and container up front, loads the markup and
 * broadcasts success once the page finishes; plain HTML broadcasts success at once and builds its
 * view later. renderComponents then configures the web view and places it in a Container. For
 * MRAID it also fires the ready and stateChange events and arms an auto-close timer. The MRAID
 * callbacks read and change state shared in fields such as container, webView, the viewable flag,
 * the container state and the orientation properties, and closeAd cancels the timer and finishes
 * the activity.
 */
package io.display.sdk.ads.supers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import io.display.sdk.Controller;
import io.display.sdk.DioSdkException;
import io.display.sdk.ads.Ad;
import io.display.sdk.ads.components.Container;
import io.display.sdk.ads.components.CustomWebView;
import io.display.sdk.ads.components.MraidAdController;
import io.display.sdk.ads.components.VideoPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for HTML and MRAID ads.
 *
 * @see Ad
 */
public abstract class HtmlAd extends Ad implements MraidAdController.MraidAd {

    /**
     * Wraps the ad layout; created in preload for MRAID or in renderHtml for plain HTML, and set
     * to null by detachLayout, which is why the MRAID size and position callbacks check it for
     * null.
     */
    protected Container container;
    /**
     * Read from the "isMraid" data flag in both preload and renderComponents; selects the MRAID or
     * plain HTML path throughout.
     */
    protected boolean isMraid;
    /**
     * For MRAID this is created in preload and kept across detachLayout; for plain HTML it is
     * created in renderComponents and dropped by detachLayout.
     */
    protected CustomWebView webView;
    /**
     * While true, a finished page load does not broadcast preload success; reset to false at the
     * start of each MRAID preload.
     */
    protected boolean fallbackTriggered;
    /**
     * Reset to false in each MRAID preload and otherwise only read and written through the MraidAd
     * accessors.
     */
    protected boolean mraidEnvCreated;
    /**
     * Set to true when the MRAID view is rendered and reported back through isViewable.
     */
    protected boolean isViewable;
    /**
     * Posted on the web view as the auto-close timer; created at the end of a successful MRAID
     * preload and set to null by closeAd, which also cancels it.
     */
    protected CloseAdRunnable closeAdRunnable;
    /**
     * Set when rendering has to reload the page to turn on JavaScript, so the matching
     * page-finished event is not taken as preload success; that event clears it again.
     */
    protected boolean isReloading;
    /**
     * MRAID state string: "loading" after preload, "default" after rendering, otherwise whatever
     * setContainerState last received.
     */
    private String currentContainerState;
    /**
     * Starts as allowOrientationChange true and forceOrientation "none" in MRAID preload; until
     * then it is null and getOrientationProperties returns null.
     */
    private JSONObject orientationProperties;

    public HtmlAd(String id, JSONObject data, JSONObject offering) {
        super(id, data, offering);
    }

    /**
     * Builds the visible ad. The MRAID path expects webView to exist from preload and renders only
     * once loaded is set; the plain HTML path makes a new web view here. In both paths the text
     * encoding, window and overview settings and the click listener are applied before rendering.
     */
    public void renderComponents() {
        isMraid = data.optBoolean("isMraid", false);

        if (!isMraid) {
            webView = new CustomWebView(context.get().getApplicationContext());
        }

        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setExternalUrlClickListener(new CustomWebView.ExternalUrlClickListener() {
            @Override
            public void onExternalUrlClick(String url) {
                // A web URL clicked in an MRAID ad cancels the pending auto-close; click tracking
                // and the redirect happen for every URL, web or not.
                if(isMraid && Patterns.WEB_URL.matcher(url).matches()) {
                    webView.removeCallbacks(closeAdRunnable);
                }
                callClickTracking();
                redirect(url);
            }
        });

        // MRAID rendering waits for the loaded flag; while it is false nothing is placed in a
        // container here.
        if (isMraid) {
            if (loaded) renderMraid();
        } else {
            renderHtml();
        }

        // set default scale value
        int devHeight = Controller.getInstance().deviceDescriptor.getPxHeight();

        // The initial scale is the percentage ratio of device pixel height to ad height: a 1920 px
        // screen and a 960 px ad give 2.0, so a scale of 200.
        double val = (double) devHeight / getHeight();
        int scale = (int) Math.round(val * 100);

        // Only a non-negative result is applied to the web view.
        if (scale >= 0) {
            webView.setInitialScale(scale);
        }

    }

    /**
     * Reuses the container made by preload while it still exists; after detachLayout it is null,
     * so a fresh one is built and the web view's existing layout is attached to it.
     */
    private void renderMraid() {
        if (container == null) {
            container = new Container(context.get());

            //set ad view with size of html
            addViewToContainer();

            // render mraid stuff
            renderMraidInContainer();

        } else {
            // The container exists but holds no view, so the web view's layout is placed into it
            // before rendering.
            if (container.getContainedView() == null) {
                //if html is not in container, add it
                addViewToContainer();
            }

            renderMraidInContainer();

        }
    }

    /**
     * A web view still attached to its FrameLayout from preload hands that same layout to the
     * container. Only a detached web view is wrapped in a new FrameLayout sized by getWidth and
     * getHeight.
     */
    private void addViewToContainer() {
        // if mraid is pre-loaded, the view is already attached to a layout
        if (webView.getParent() == null) {
            FrameLayout adLayout = new FrameLayout(context.get().getApplicationContext());
            adLayout.addView(webView);
            FrameLayout.LayoutParams adlp = new FrameLayout.LayoutParams(getWidth(), getHeight());
            adLayout.setLayoutParams(adlp);
            container.setView(adLayout);
        } else {
            // mraid is already added to container layout, we dont need to add it and retrieve the
            // container layout from it.
            container.setView((FrameLayout)webView.getParent());
        }
    }

    /**
     * Order matters here. Features and the black background are set before container.render.
     * JavaScript is switched on, with a reload flagged through isReloading, before the ready and
     * stateChange events are sent as script. The auto-close timer is armed last.
     */
    private void renderMraidInContainer() {
        setupContainerFeatures();

        webView.setBackgroundColor(Color.BLACK);

        container.render();

        if (!webView.getSettings().getJavaScriptEnabled()) {
            // if JavaScript was disabled, enable it and reload
            webView.getSettings().setJavaScriptEnabled(true);
            isReloading = true;
            webView.reload();
        }

        setViewable(true);
        setContainerState("default");

        // call trigger ready event
        triggerEvent("ready", new JSONArray());


        // Close-button timings come from the ad data in seconds; xButtonAfter defaults to 0 and
        // xButtonCountdown to 5, giving a default sum of 5000 ms.
        int showCloseButtonInMillis = data.optInt("xButtonAfter", 0) * 1000;
        int showCloseButtonCountdownInMillis = data.optInt("xButtonCountdown", 5) * 1000;
        int sumOfCloseButtonTimes = showCloseButtonInMillis + showCloseButtonCountdownInMillis;
        int autoCloseAfterInMillis = data.optInt("autoClose", 0) * 1000;

        // An autoClose of 0 or less posts no timer. If it would fire before the close button has
        // appeared, it is moved to one second after that: xButtonAfter 3 and autoClose 6 give a
        // sum of 8000 ms, so the timer becomes 9000 ms, while autoClose 10 keeps 10000 ms.
        if (autoCloseAfterInMillis > 0) {
            if (autoCloseAfterInMillis <= sumOfCloseButtonTimes) {
                // check if close button is visible to user
                // then set additional 1 sec to allow user interaction
                autoCloseAfterInMillis = sumOfCloseButtonTimes + 1000;
            }
            webView.postDelayed(closeAdRunnable, autoCloseAfterInMillis);
        }
    }

    /**
     * Plain HTML path: always makes a new container in the application context, loads the markup
     * (default "<html/>") against a fixed https base URL, and puts the full-size web view into a
     * FrameLayout sized by getWidth and getHeight.
     */
    private void renderHtml() {
        /*create container*/
        container = new Container(context.get().getApplicationContext());

        // JavaScript stays on unless the ad data sets "jsEnabled" to false.
        boolean jsEnabled = data.optBoolean("jsEnabled", true);
        webView.getSettings().setJavaScriptEnabled(jsEnabled);

        String markup = data.optString("markup", "<html/>");
        webView.loadDataWithBaseURL("https://ads.sdk-host.example/", markup, "text/html", "utf-8", null);
        webView.setPadding(0, 0, 0, 0);

        FrameLayout adLayout = new FrameLayout(context.get().getApplicationContext());
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        adLayout.addView(webView);

        FrameLayout.LayoutParams adlp = new FrameLayout.LayoutParams(getWidth(), getHeight());
        adLayout.setLayoutParams(adlp);

        container.setView(adLayout);

        // Subclass features are applied after the view is in the container and before render,
        // matching the MRAID path.
        setupContainerFeatures();

        container.render();
    }

    /**
     * Subclass hook called before each container.render to add its own container features.
     */
    public abstract void setupContainerFeatures();

    /**
     * Ad width in pixels, used for the layout params of the FrameLayout that holds the web view.
     */
    public abstract int getWidth();

    /**
     * Ad height in pixels, used for the layout params and as the divisor of the initial scale in
     * renderComponents.
     */
    public abstract int getHeight();


    /**
     * Plain HTML ads drop the web view, which renderComponents rebuilds. MRAID ads keep the
     * preloaded web view and only have the container release its references. The container is
     * dropped in both cases, so the next renderMraid builds a new one.
     */
    public void detachLayout() {
        if (!isMraid) webView = null;
        else {
            if (container != null && container.getContainedView() != null) {
                container.removeReferences();

            }
        }
        container = null;
    }

    /**
     * Fires the "clickTracking" beacon only for a non-empty URL; optString returns an empty string
     * for an absent key, so nothing is called then.
     */
    protected void callClickTracking() {
        String clickUrl = data.optString("clickTracking");
        if (!clickUrl.isEmpty()) callBeacon(clickUrl);
    }

    /**
     * Builds the metric beacon by appending a metric parameter to the "imp" URL; for example, an
     * imp URL ending in "?id=1" with metric "adLoad" becomes "...?id=1&metric=adLoad". Without an
     * imp URL no beacon is sent.
     */
    protected void callMetricTracking(String metric) {
        String trackUrl = data.optString("imp");
        if (!trackUrl.isEmpty()) {
            trackUrl = trackUrl + "&metric=" + metric;
            Log.d("io.display.sdk.ads", "calling " + metric + " metric beacon on " + trackUrl);
            callBeacon(trackUrl);
        }
    }

    /**
     * Clears loaded. For MRAID it then builds the container, web view and layout in the
     * application context and starts loading the markup, and any exception during that setup
     * broadcasts a preload error instead. Plain HTML broadcasts success at once and builds no
     * view.
     */
    @Override
    public void preload() {
        loaded = false;
        isMraid = data.optBoolean("isMraid", false);

        if (isMraid) {
            fallbackTriggered = false;
            mraidEnvCreated = false;
            Context applicationContext = Controller.getInstance().getContext().getApplicationContext();
            container = new Container(applicationContext);
            try {
                webView = new CustomWebView(applicationContext);
                webView.setPadding(0, 0, 0, 0);

                FrameLayout adLayout = new FrameLayout(applicationContext);
                webView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                adLayout.addView(webView);

                FrameLayout.LayoutParams adlp = new FrameLayout.LayoutParams(getWidth(), getHeight());
                adLayout.setLayoutParams(adlp);

                container.setView(adLayout);

                // broadcast success when page finished rendering
                webView.addPageFinishedListener(new CustomWebView.PageFinishedListener() {
                    @Override
                    public void onPageFinished() {
                        // Success is broadcast only when no fallback was triggered and the load is
                        // not the JavaScript-enabling reload from renderMraidInContainer; that
                        // reload only clears isReloading.
                        if (!fallbackTriggered && !isReloading) broadcastPreloadSuccess();

                        if (isReloading) isReloading = false;
                    }
                });

                String markup = data.optString("markup", "<html/>");

                WebSettings settings = webView.getSettings();
                settings.setDefaultTextEncodingName("utf-8");
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                webView.getSettings().setLoadWithOverviewMode(true);
                // Container state and orientation defaults are set before the MRAID bridge is
                // enabled and the markup starts loading.
                currentContainerState = "loading";
                orientationProperties = new JSONObject();
                try {
                    orientationProperties.put("allowOrientationChange", true);
                    orientationProperties.put("forceOrientation", "none");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                webView.enableMraid(this);

                webView.loadMarkup(markup);

                // The adLoad metric and the auto-close runnable follow the load call, so an
                // exception earlier in setup skips both.
                callMetricTracking("adLoad");
                closeAdRunnable = new CloseAdRunnable();
            } catch (Exception e) {
                broadCastPreloadError();
            }

        } else {
            broadcastPreloadSuccess();
        }
    }

    @Override
    public boolean isFallbackTriggered() {
        return this.fallbackTriggered;
    }

    @Override
    public void setFallbackTriggered(boolean fallback) {
        this.fallbackTriggered = fallback;
    }

    @Override
    public Context getContext() {
        return this.context.get();
    }

    @Override
    public WebView getCurrentWebView() {
        return this.webView;
    }

    /**
     * Defines window.MRAID_ENV in the page with MRAID version 3.0 and the SDK name and version. On
     * API 19 and up it uses evaluateJavascript with an empty callback; below that it loads a
     * javascript: URL. It does not set mraidEnvCreated itself.
     */
    @Override
    public void createMraidEnvObject() {
        // Set MRAID_ENV before SDK object
        JSONObject mraidEnv = new JSONObject();
        try {
            mraidEnv.put("version", "3.0");
            mraidEnv.put("sdk", "Example SDK");
            mraidEnv.put("sdkVersion", "1.6.5-dev");

            String js = "window.MRAID_ENV = " + mraidEnv.toString() + ";";

            // ValueCallback is supported only after Android API 19
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }

                });
            } else {
                this.webView.loadUrl("javascript:" + js);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isMraidEnvObjectCreated() {
        return this.mraidEnvCreated;
    }

    @Override
    public void setMraidEnvObjectCreated(boolean created) {
        this.mraidEnvCreated = created;
    }

    /**
     * Without an activity the request is ignored entirely, including tracking. Otherwise the
     * placement's onAdClick action and the click beacon fire first, and the VIEW intent is started
     * only if some activity can resolve it.
     */
    @Override
    public void openUri(Uri uri) {
        if (this.activity == null) return;

        Controller.getInstance().triggerPlacementAction("onAdClick", this.placementId);
        this.callClickTracking();

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager packageManager = this.activity.getPackageManager();

        if (packageManager != null && packageManager.queryIntentActivities(intent, 0).size() > 0) {
            this.activity.startActivity(intent);
        }
    }

    /**
     * Plays a video over the ad. Any earlier player tagged "videoPlayer" is removed, and a new one
     * is laid full size over the layout. The web view and close button stay hidden until the video
     * completes, fails or is skipped; each of those hides the player and shows them again.
     */
    @Override
    public void playVideo(Uri uri) {

        if (this.container.getLayout().findViewWithTag("videoPlayer") != null) {
            this.container.getLayout().removeView(this.container.getLayout().findViewWithTag("videoPlayer"));
        }

        final VideoPlayer videoPlayer = new VideoPlayer();

        videoPlayer.addOnStartListener(new VideoPlayer.OnStartListener() {
            @Override
            public void onStart() {
                // Back is disabled while the video plays; the complete, error and skip listeners
                // each turn it back on.
                activity.setBackEnabled(false);
            }
        });

        videoPlayer.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
            @Override
            public void onComplete() {
                activity.setBackEnabled(true);
                container.getContainedView().setVisibility(View.VISIBLE);
                if (container.getCloseButtonContainedView() != null) {
                    container.getCloseButtonContainedView().setVisibility(View.VISIBLE);
                }
                videoPlayer.getView().setVisibility(View.GONE);
            }
        });

        videoPlayer.addOnErrorListener(new VideoPlayer.OnErrorListener() {
            @Override
            public void onError(int codeMajor, int codeMinor, String url) {
                activity.setBackEnabled(true);
                container.getContainedView().setVisibility(View.VISIBLE);
                if (container.getCloseButtonContainedView() != null) {
                    container.getCloseButtonContainedView().setVisibility(View.VISIBLE);
                }
                videoPlayer.getView().setVisibility(View.GONE);
            }
        });

        videoPlayer.addOnSkipListener(new VideoPlayer.OnSkipListener() {
            @Override
            public void onSkip() {
                activity.setBackEnabled(true);
                container.getContainedView().setVisibility(View.VISIBLE);
                if (container.getCloseButtonContainedView() != null) {
                    container.getCloseButtonContainedView().setVisibility(View.VISIBLE);
                }
                videoPlayer.stop();
                videoPlayer.getView().setVisibility(View.GONE);
            }
        });

        // The player shows a timer and sound control, runs in continuous mode and is skippable,
        // with skipAfter set to 1.
        videoPlayer.setFeature("showTimer", true);
        videoPlayer.setFeature("skippable", true);
        videoPlayer.setOption("skipAfter", 1);
        videoPlayer.setFeature("soundControl", true);
        videoPlayer.setFeature("continuous", true);

        videoPlayer.render(context.get());

        // The tag lets a later playVideo call find and remove this player.
        videoPlayer.getView().setTag("videoPlayer");
        videoPlayer.getView().setBackgroundColor(Color.BLACK);

        videoPlayer.setBackground(new ColorDrawable(Color.BLACK));

        // The player is added and the ad hidden only if start does not throw; on DioSdkException
        // the ad stays as it was and the error is only printed.
        try{
            videoPlayer.start(uri, 0.0);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            this.container.getLayout().addView(videoPlayer.getView(), layoutParams);
            this.container.getContainedView().setVisibility(View.INVISIBLE);
            if (this.container.getCloseButtonContainedView() != null) {
                this.container.getCloseButtonContainedView().setVisibility(View.INVISIBLE);
            }
        } catch (DioSdkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the page's mraidController.triggerEvent with the event name in double quotes and the
     * JSON array as arguments; for example, ("stateChange", ["default"]) becomes
     * mraidController.triggerEvent("stateChange",["default"]);. It uses the same API 19 split as
     * createMraidEnvObject.
     */
    @Override
    public void triggerEvent(String eventName, JSONArray args) {
        String js = "mraidController.triggerEvent(\"" + eventName + "\"," + args.toString() + ");";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.webView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        } else {
            this.webView.loadUrl("javascript:" + js);
        }
    }

    @Override
    public void setViewable(boolean visibility) {
        this.isViewable = visibility;
    }

    @Override
    public boolean isViewable() {
        return this.isViewable;
    }

    @Override
    public void setContainerState(String state) {
        // Each state change is stored and pushed to the page at once as a stateChange event.
        currentContainerState = state;
        triggerEvent("stateChange", new JSONArray().put(currentContainerState));
    }

    @Override
    public String getContainerState() {
        return this.currentContainerState;
    }

    /**
     * Screen size comes from the device pixel dimensions converted to dp by the container; with no
     * container the result is the empty object "{}".
     */
    @Override
    public String getScreenSize() {

        // MRAID Spec requires this to be in density dependent pixels, as opposed to absolute pixels

        JSONObject screenSize = new JSONObject();
        if (this.container != null) {
            int widthDP = this.container.getDpFromPx(Controller.getInstance().deviceDescriptor.getPxWidth());
            int heightDP = this.container.getDpFromPx(Controller.getInstance().deviceDescriptor.getPxHeight());

            try {
                screenSize.put("width", widthDP);
                screenSize.put("height", heightDP);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return screenSize.toString();
    }

    /**
     * Max size is the container layout's current size in dp rather than the screen size; "{}" when
     * there is no container or layout.
     */
    @Override
    public String getMaxSize() {

        // MRAID Spec requires this to be in density dependent pixels, as opposed to absolute pixels

        JSONObject maxSize = new JSONObject();
        try {
            if (this.container != null && this.container.getLayout() != null) {
                int widthDP = this.container.getDpFromPx(this.container.getLayout().getWidth());
                int heightDP = this.container.getDpFromPx(this.container.getLayout().getHeight());
                maxSize.put("width", widthDP);
                maxSize.put("height", heightDP);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return maxSize.toString();
    }

    /**
     * Current position and size are those of the contained view within its parent, converted to
     * dp; "{}" when the container or its view is missing.
     */
    @Override
    public String getCurrentPosition() {

        // MRAID Spec requires this to be in density dependent pixels, as opposed to absolute pixels

        JSONObject currentPosition = new JSONObject();
        try {
            if (this.container != null && this.container.getContainedView() != null) {
                int x = this.container.getDpFromPx(this.container.getContainedView().getLeft());
                int y = this.container.getDpFromPx(this.container.getContainedView().getTop());
                currentPosition.put("x", x);
                currentPosition.put("y", y);

                int widthDP = this.container.getDpFromPx(this.container.getContainedView().getWidth());
                int heightDP = this.container.getDpFromPx(this.container.getContainedView().getHeight());
                currentPosition.put("width", widthDP);
                currentPosition.put("height", heightDP);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return currentPosition.toString();
    }

    /**
     * Default position uses the container layout's own bounds instead of those of the contained
     * view.
     */
    @Override
    public String getDefaultPosition() {

        // MRAID Spec requires this to be in density dependent pixels, as opposed to absolute pixels

        JSONObject defaultPosition = new JSONObject();
        try {
            if (this.container != null && this.container.getLayout() != null) {
                int x = this.container.getDpFromPx(this.container.getLayout().getLeft());
                int y = this.container.getDpFromPx(this.container.getLayout().getTop());
                defaultPosition.put("x", x);
                defaultPosition.put("y", y);

                int widthDP = this.container.getDpFromPx(this.container.getLayout().getWidth());
                int heightDP = this.container.getDpFromPx(this.container.getLayout().getHeight());
                defaultPosition.put("width", widthDP);
                defaultPosition.put("height", heightDP);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultPosition.toString();
    }

    /**
     * Expand size matches the container layout in dp; useCustomClose is always reported false and
     * isModal true.
     */
    @Override
    public String getExpandProperties() {
        // MRAID Spec requires this to be in density dependent pixels, as opposed to absolute pixels

        JSONObject expandProperties = new JSONObject();
        try {
            if (this.container != null && this.container.getLayout() != null) {
                int widthDP = this.container.getDpFromPx(this.container.getLayout().getWidth());
                int heightDP = this.container.getDpFromPx(this.container.getLayout().getHeight());
                expandProperties.put("width", widthDP);
                expandProperties.put("height", heightDP);

                expandProperties.put("useCustomClose", false);
                expandProperties.put("isModal", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return expandProperties.toString();
    }

    /**
     * Every ad of this class reports the interstitial placement type.
     */
    @Override
    public String getPlacementType() {
        return "interstitial";
    }

    /**
     * Orientation is "portrait" or "landscape" from the activity's current orientation. Any other
     * value leaves it null, and JSONObject.put with a null value stores nothing, so the key is
     * then absent. Locked is false only for the UNSPECIFIED or SENSOR requested orientations.
     */
    @Override
    public String getCurrentAppOrientation() {
        JSONObject orientationObject = new JSONObject();

        String currentOrientation = null;
        boolean isOrientationLocked = false;

        switch (this.activity.getOrientation()) {
            case Configuration.ORIENTATION_PORTRAIT:
                currentOrientation = "portrait";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                currentOrientation = "landscape";
        }

        if (this.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                || this.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            isOrientationLocked = false;
        } else {
            isOrientationLocked = true;
        }

        try {
            orientationObject.put("orientation", currentOrientation);
            orientationObject.put("locked", isOrientationLocked);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return orientationObject.toString();
    }

    /**
     * Applies the MRAID orientation JSON to the activity and stores it. A key missing from the
     * input leaves both the stored value and the activity untouched. forceOrientation is handled
     * after allowOrientationChange, so it decides the final request:
     * {"allowOrientationChange":false,"forceOrientation":"landscape"} first locks, then requests
     * SENSOR_LANDSCAPE. Unparsable input or a wrongly typed value stops the rest, keeping whatever
     * was already applied.
     */
    @Override
    public void setOrientationProperties(String properties) {
        // set SCREEN ORIENTATION constants
        try {
            JSONObject passedOrientationProps = new JSONObject(properties);
            boolean allowOrientationChange = true;
            String forceOrientationValue = "none";

            if (passedOrientationProps.has("allowOrientationChange")) {
                allowOrientationChange = passedOrientationProps.getBoolean("allowOrientationChange");
                try {
                    this.orientationProperties.put("allowOrientationChange", allowOrientationChange);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!allowOrientationChange) {
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                } else {
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }

            if (passedOrientationProps.has("forceOrientation")) {
                forceOrientationValue = passedOrientationProps.getString("forceOrientation");
                try {
                    this.orientationProperties.put("forceOrientation", forceOrientationValue);
                    switch (forceOrientationValue) {
                        case "portrait":
                            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            break;
                        case "landscape":
                            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            break;
                        // Any value other than portrait or landscape, "none" included, releases
                        // the orientation to UNSPECIFIED.
                        default:
                            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getOrientationProperties() {
        // Null until an MRAID preload has created the defaults.
        if (this.orientationProperties != null) {
            return this.orientationProperties.toString();
        } else {
            return null;
        }
    }

    /**
     * Does nothing without an activity. Otherwise it cancels and clears the auto-close runnable,
     * so a second call skips that step. It then turns off JavaScript in the page, removes the
     * container's delayed callbacks and finishes the activity.
     */
    @Override
    public void closeAd() {
        if (this.activity != null) {
            if (webView != null) {
                if (this.closeAdRunnable != null) {
                    webView.removeCallbacks(closeAdRunnable);
                    this.closeAdRunnable = null;
                }
                webView.getSettings().setJavaScriptEnabled(false);
            }
            if (container != null) {
                container.removeDelayedCallbacks();

            }


            this.activity.finish();
        }
    }

    @Override
    public void logSslError(String error, String url) {
        // Logs the SSL error locally and reports it to the controller with the URL, placement id
        // and ad id attached.
        JSONObject additionalData = new JSONObject();
        try {
            additionalData.put("url", url);
            additionalData.put("placementId", this.placementId);
            additionalData.put("adId", this.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("io.display.sdk.ads", "SslError: " + error);
        Controller.getInstance().logError("SslError: " + error, "", additionalData);
    }

    // Runnable for auto close call
    private class CloseAdRunnable implements Runnable {
        /**
         * Posted with the auto-close delay from renderMraidInContainer; it goes through closeAd,
         * which also removes this runnable from the web view.
         */
        @Override
        public void run() {
            closeAd();
        }
    }

}
