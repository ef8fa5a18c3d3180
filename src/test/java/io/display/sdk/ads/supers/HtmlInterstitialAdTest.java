/*
 * Tests the HtmlAd behind "html" ads, both plain and MRAID, using a WebView shadow that records
 * every script passed to evaluateJavascript and the initial scale. The helpers load the ad JSON,
 * report page start and finish to the ad's WebViewClient as a real page load would, show the ad,
 * build the DioActivity it starts, and fetch the mraidBridge JavaScript interface. The tests cover
 * the scaling, layout and link redirects of plain HTML and the MRAID preload on the application
 * context. They also cover the order of env, stateChange and ready scripts across two shows, the
 * bridge's getters, open, close and video, forced orientation without a second render, auto close,
 * and SSL and page-load errors.
 */
package io.display.sdk.ads.supers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import io.display.sdk.Controller;
import io.display.sdk.DioActivity;
import io.display.sdk.HostFixture;
import io.display.sdk.ads.components.MraidAdController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HtmlInterstitialAdTest.Web.class)
public class HtmlInterstitialAdTest {
    @Rule
    public HostFixture host = new HostFixture();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Keeps every script the page was given, and the initial scale. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        /**
         * Scripts in the order evaluateJavascript received them.
         */
        final List<String> js = new ArrayList<>();
        int scale;

        /**
         * Stores the scale in place of applying it, so tests can compare it with the value the ad
         * computed.
         */
        @Implementation
        protected void setInitialScale(int scale) {
            this.scale = scale;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The MRAID_ENV script is recorded as the token "env", so lists can be compared
            // without its content; every other script is kept verbatim.
            js.add(script.startsWith("window.MRAID_ENV = {") ? "env" : script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The two scripts the ad sends to the page on show: first stateChange to default, then ready.
     */
    private static final String STATE = "mraidController.triggerEvent(\"stateChange\",[\"default\"]);";
    private static final String READY = "mraidController.triggerEvent(\"ready\",[]);";

    private HtmlAd ad(String id) {
        // The cast holds only because every loadAd here uses type "html".
        return (HtmlAd) Controller.getInstance().getAd(id);
    }

    private Web web(String id) {
        return Shadow.extract(ad(id).webView);
    }

    private ActivityController<DioActivity> show(String id) throws Exception {
        Controller.getInstance().showAd(app, id);
        return Robolectric.buildActivity(DioActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * imp carries a query so the tests see how the ad appends its metric: "/imp?a=1" is requested
     * as "/imp?a=1&metric=adLoad".
     */
    private JSONObject json(boolean mraid) throws Exception {
        return new JSONObject().put("type", "html").put("isMraid", mraid).put("markup", "<p>ad</p>")
                .put("width", 320).put("height", 480).put("imp", host.serve("/imp", new byte[0]) + "?a=1")
                .put("clickTracking", host.serve("/click", new byte[0]));
    }

    /** The page load reports started and finished, as the WebView would. */
    private void pageLoads(String id) {
        // Calls start and then finish with the base URL the ad loads its data under, which the ad
        // counts as its page having loaded.
        WebViewClient client = web(id).getWebViewClient();
        client.onPageStarted(ad(id).webView, "https://ads.sdk-host.example/", null);
        client.onPageFinished(ad(id).webView, "https://ads.sdk-host.example/");
    }

    /**
     * An MRAID ad is ready only after its page finishes, so pageLoads runs between load and show.
     */
    private ActivityController<DioActivity> showMraid(String id, JSONObject json) throws Exception {
        Controller.getInstance().loadAd(id, json);
        pageLoads(id);
        return show(id);
    }

    private MraidAdController bridge(String id) {
        return (MraidAdController) web(id).getJavascriptInterface("mraidBridge");
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void plainHtmlShowsMarkupScaledWithCloseButtonAndRedirectsLinks() throws Exception {
        // With isMraid and jsEnabled both false, onAdReady is already reported when loadAd
        // returns, with no wait.
        Controller.getInstance().loadAd("h1", json(false).put("jsEnabled", false));
        assertTrue(host.events.contains("onAdReady:h1"));
        DioActivity activity = show("h1").get();
        HtmlAd ad = ad("h1");
        ShadowWebView.LoadDataWithBaseURL load = web("h1").getLastLoadDataWithBaseURL();
        assertEquals("https://ads.sdk-host.example/", load.baseUrl);
        assertEquals("<p>ad</p>", load.data);
        assertFalse(ad.webView.getSettings().getJavaScriptEnabled());
        // The scale fits the 480 px ad height to the screen as a percentage: a 1920 px screen
        // gives 1920 * 100 / 480 = 400.
        int screenHeight = Controller.getInstance().deviceDescriptor.getPxHeight();
        assertEquals(Math.round(screenHeight * 100.0 / 480), web("h1").scale);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The container's layout is the activity's content view, and the WebView sits inside the
        // container's contained view.
        assertSame(ad.container.getLayout(), content.getChildAt(0));
        assertSame(ad.webView.getParent(), ad.container.getContainedView());
        assertTrue(host.events.contains("onAdShown:h1"));

        // The string overload is used here; the redirect is started from the application context,
        // so its intent is read from the app shadow.
        web("h1").getWebViewClient().shouldOverrideUrlLoading(ad.webView, "https://example.com/landing");
        Intent redirect = shadowOf(app).getNextStartedActivity();
        assertEquals("redirect", redirect.getStringExtra("cmd"));
        assertEquals("https://example.com/landing", redirect.getStringExtra("clk"));
        assertTrue(host.events.contains("onAdClick:h1"));
        host.waitFor(() -> host.requested("/click"));

        // The close button stays gone until 5 s of main-looper time have passed.
        View close = ad.container.getCloseButtonContainedView();
        assertEquals(View.GONE, close.getVisibility());
        idle(5000);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mraidPreloadsOnAppContextAndGetsEnvThenReadyOnShow() throws Exception {
        Controller.getInstance().loadAd("m1", json(true));
        HtmlAd ad = ad("m1");
        Web web = web("m1");
        // The preload creates the WebView on the application context, since no activity exists
        // yet.
        assertSame(app, ad.webView.getContext());
        assertNotNull(bridge("m1"));
        String page = web.getLastLoadDataWithBaseURL().data;
        // The MRAID script is placed in front of the markup inside a script tag.
        assertTrue(page.startsWith("<script>") && page.contains("window.mraid =") && page.endsWith("</script><p>ad</p>"));
        // the page's scripts run from preload
        assertTrue(ad.webView.getSettings().getJavaScriptEnabled());
        // The adLoad metric goes out at preload, before the page finishes and before onAdReady.
        host.waitFor(() -> host.requested("/imp?a=1&metric=adLoad"));
        assertFalse(host.events.contains("onAdReady:m1"));

        pageLoads("m1");
        assertTrue(host.events.contains("onAdReady:m1"));
        // the first show reaches the live page
        ActivityController<DioActivity> first = show("m1");
        // The first show needs no reload: the preloaded page gets env, stateChange and ready in
        // that order.
        assertEquals(0, web.getReloadInvocations());
        assertEquals(Arrays.asList("env", STATE, READY), web.js);

        // closing switches JavaScript off: shown again, the page reloads with it on and gets MRAID_ENV once more
        ad.closeAd();
        // The first activity is fully torn down so that the second show starts from a closed ad.
        first.pause().stop().destroy();
        show("m1");
        assertTrue(ad.webView.getSettings().getJavaScriptEnabled());
        // On the second show, stateChange and ready go out at once, and env follows only when the
        // reloaded page finishes; onAdReady is not reported a second time.
        assertEquals(1, web.getReloadInvocations());
        pageLoads("m1");
        assertEquals(Arrays.asList("env", STATE, READY, STATE, READY, "env"), web.js);
        assertEquals(1, host.events.stream().filter("onAdReady:m1"::equals).count());
    }

    @Test
    public void mraidGettersOpenAndClose() throws Exception {
        DioActivity activity = showMraid("m2", json(true)).get();
        MraidAdController bridge = bridge("m2");
        // the page calls in on a thread of its own; the ad answers on the main thread
        FutureTask<String> state = new FutureTask<>(bridge::getState);
        new Thread(state).start();
        host.waitFor(state::isDone);
        // The getter called from the other thread still returns the state, default.
        assertEquals("default", state.get());
        assertEquals("true", bridge.isViewable());
        assertEquals("interstitial", bridge.getPlacementType());
        // Screen size is reported in dp: the device pixel height converted through the container.
        int dpHeight = ad("m2").container.getDpFromPx(Controller.getInstance().deviceDescriptor.getPxHeight());
        assertEquals(dpHeight, new JSONObject(bridge.getScreenSize()).getInt("height"));
        // No forceOrientation was set, so the bridge reports none, and the test's default
        // configuration is portrait.
        assertEquals("none", new JSONObject(bridge.getOrientationProperties()).getString("forceOrientation"));
        assertEquals("portrait", new JSONObject(bridge.getCurrentAppOrientation()).getString("orientation"));

        // A resolver entry for the view intent gives the package manager an activity to open the
        // URL with.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/open"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        bridge.open("https://example.com/open");
        // idle(0) runs the main-thread work that the bridge call posted.
        idle(0);
        assertEquals(view.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(host.events.contains("onAdClick:m2"));
        host.waitFor(() -> host.requested("/click"));

        // close is handled the same way and finishes the activity.
        bridge.close();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mraidVideoPlaysOverTheAdWithBackIgnoredUntilComplete() throws Exception {
        DioActivity activity = showMraid("m3", json(true)).get();
        HtmlAd ad = ad("m3");
        // playVideo adds a player tagged videoPlayer over the ad and hides the contained view.
        bridge("m3").playVideo(host.serve("/v.mp4", new byte[0]));
        idle(0);
        ViewGroup player = ad.container.getLayout().findViewWithTag("videoPlayer");
        assertEquals(View.INVISIBLE, ad.container.getContainedView().getVisibility());
        VideoView video = (VideoView) player.getChildAt(0);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Back is ignored while the video plays. After completion the ad view is visible again,
        // the player is gone, and back closes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, ad.container.getContainedView().getVisibility());
        assertEquals(View.GONE, player.getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mraidOrientationTurnsTheActivityWithoutRenderingAgain() throws Exception {
        ActivityController<DioActivity> controller = showMraid("m4", json(true));
        DioActivity activity = controller.get();
        // forceOrientation landscape maps to SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        bridge("m4").setOrientationProperties("{\"forceOrientation\":\"landscape\"}");
        idle(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The activity handles the change itself: the instance is the same, onAdShown is not sent
        // again, the views keep their places, and the ad stays bound to this activity.
        assertSame(activity, controller.get());
        assertEquals(1, Collections.frequency(host.events, "onAdShown:m4"));
        HtmlAd ad = ad("m4");
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertSame(ad.container.getLayout(), content.getChildAt(0));
        assertSame(ad.container.getContainedView(), ad.webView.getParent());
        assertSame(controller.get(), ad.getContext());
    }

    @Test
    public void autoCloseClosesAfterComputedTimeUnlessAWebLinkWasOpened() throws Exception {
        // autoClose 1 s is within the 5 s until the close button: closed 1 s after it shows
        DioActivity closes = showMraid("a1", json(true).put("autoClose", 1)).get();
        // The close button shows at 5 s and auto close adds 1 s, so the close falls at 6 s,
        // between the checks at 5.9 s and 6.1 s.
        idle(5900);
        assertFalse(closes.isFinishing());
        idle(200);
        assertTrue(closes.isFinishing());

        DioActivity stays = showMraid("a2", json(true).put("autoClose", 1)).get();
        // A link opened from the page cancels auto close: 8 s later the activity is still open.
        web("a2").getWebViewClient().shouldOverrideUrlLoading(ad("a2").webView, "https://example.com/l");
        idle(8000);
        assertFalse(stays.isFinishing());
    }

    @Test
    public void sslErrorIsLoggedWithUrlAndIds() throws Exception {
        Controller.getInstance().loadAd("s1", json(true));
        // A null certificate with SSL_UNTRUSTED is enough to reach the logging; the URL is what
        // the log must carry.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://bad.example/x.js");
        web("s1").getWebViewClient().onReceivedSslError(ad("s1").webView, new SslErrorHandler() {
        }, error);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("io.display.sdk")) {
            // The message is "SslError: " followed by JSON in which the slashes of the URL are
            // escaped, as org.json writes them; placementId and adId both equal the loaded id.
            logged |= item.type == Log.ERROR && item.msg.startsWith("SslError: ")
                    && item.msg.contains("\"url\":\"https:\\/\\/bad.example\\/x.js\"")
                    && item.msg.contains("\"placementId\":\"s1\"") && item.msg.contains("\"adId\":\"s1\"");
        }
        assertTrue(logged);
    }

    @Test
    public void mraidPageThatFailedToLoadIsNotReadyNorShown() throws Exception {
        Controller.getInstance().loadAd("f1", json(true));
        // An error on the main frame of the ad's base URL marks the page as failed.
        WebResourceRequest main = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://ads.sdk-host.example/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "failed"; }
        };
        web("f1").getWebViewClient().onReceivedError(ad("f1").webView, main, error);
        // Start and finish still follow, yet onAdReady stays unsent and showing the ad finishes
        // its activity at once.
        pageLoads("f1");
        assertFalse(host.events.contains("onAdReady:f1"));
        assertTrue(show("f1").get().isFinishing());
    }
}
