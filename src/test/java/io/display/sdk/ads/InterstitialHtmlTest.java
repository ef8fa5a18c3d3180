/*
 * Loads an interstitial HTML ad with fixed markup, shows it and builds the DioActivity that the
 * show starts. The first test checks that the markup reaches the WebView unchanged, that jsEnabled
 * controls JavaScript, and that the close countdown ignores back and taps until it reads X. The
 * second test feeds the WebView client a link request and checks that the link starts a redirect
 * DioActivity and closes the ad.
 */
package io.display.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import io.display.sdk.Controller;
import io.display.sdk.DioActivity;
import io.display.sdk.HostFixture;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHtmlTest {
    @Rule
    public HostFixture host = new HostFixture();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The markup holds a '#' and a '%', characters that change meaning in URL data, so the assert
     * on the loaded data catches any encoding of the page.
     */
    private static final String MARKUP = "<html><body style=\"color:#333\"><a href=\"https://example.com/l\">go 100%</a></body></html>";

    /**
     * Adds the type and the shared markup to the given JSON, then loads and shows at once, without
     * waiting for onAdReady.
     */
    private DioActivity show(String id, JSONObject ad) throws Exception {
        Controller.getInstance().loadAd(id, ad.put("type", "interstitialHtml").put("markup", MARKUP));
        Controller.getInstance().showAd(app, id);
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(DioActivity.class, started).setup().get();
    }

    @Test
    public void showsMarkupCountsDownAndCloses() throws Exception {
        // jsEnabled true must switch JavaScript on in the WebView settings; the second test leaves
        // the key out and expects it off.
        DioActivity activity = show("h1", new JSONObject().put("imp", "https://example.com/imp").put("jsEnabled", true));
        WebView web = Views.find(activity.getWindow().getDecorView(), WebView.class, null);
        // handed over whole: as URL data, the page would end at its '#'
        assertEquals(MARKUP, shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(host.events.contains("onAdShown:h1"));

        // The close control starts at "5". After 4.5 s it reads "1", so back and a tap must still
        // be ignored. After 600 ms more, past 5 s, it reads X and a tap closes the ad.
        TextView close = Views.find(activity.getWindow().getDecorView(), TextView.class, "5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("1", close.getText().toString());
        activity.onBackPressed();
        close.performClick();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("X", close.getText().toString());
        close.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(host.events.contains("onAdClose:h1"));
    }

    @Test
    public void linkRedirectsAndCloses() throws Exception {
        DioActivity activity = show("h2", new JSONObject().put("imp", "https://example.com/imp"));
        WebView web = Views.find(activity.getWindow().getDecorView(), WebView.class, null);
        assertFalse(web.getSettings().getJavaScriptEnabled());

        // API 24+ WebViews ask with the request, not the URL string
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://example.com/l"));
        // The proxy returns the same Uri from every request method, so getUrl yields the link. The
        // client turns that link into a DioActivity intent with cmd "redirect" and clk set to the
        // link, finishes the ad activity and reports onAdClose.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        Intent redirect = shadowOf(activity).getNextStartedActivity();
        assertEquals(DioActivity.class.getName(), redirect.getComponent().getClassName());
        assertEquals("redirect", redirect.getStringExtra("cmd"));
        assertEquals("https://example.com/l", redirect.getStringExtra("clk"));
        assertTrue(activity.isFinishing());
        assertTrue(host.events.contains("onAdClose:h2"));
    }
}
