/*
 * Drives the interstitial banner ad through the SDK's Controller under Robolectric. An ad JSON is
 * loaded, its creative is preloaded from the local host fixture, and the ad is then shown, which
 * starts DioTranslucentActivity. The show helper takes that start intent and builds the activity
 * from it, so each test sees the views the ad puts on screen. One test checks the image, the
 * impression request, the close countdown, back and close handling, and the click redirect, which
 * passes through DioActivity to a view intent. The other checks that a missing creative is
 * reported and that JSON without a creative is refused.
 */
package io.display.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.display.sdk.Controller;
import io.display.sdk.DioActivity;
import io.display.sdk.DioImageView;
import io.display.sdk.DioSdkException;
import io.display.sdk.DioTranslucentActivity;
import io.display.sdk.HostFixture;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialBannerTest {
    /**
     * The rule supplies the served files, the recorded listener events and the wait helper that
     * every test here uses.
     */
    @Rule
    public HostFixture host = new HostFixture();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The class check fails early if showAd launched any other activity; setup runs create, start
     * and resume so the ad's views exist before the test looks for them.
     */
    private DioTranslucentActivity show(String id) throws Exception {
        Controller.getInstance().showAd(app, id);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DioTranslucentActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DioTranslucentActivity.class, started).setup().get();
    }

    @Test
    public void preloadsShowsCountsDownClosesAndRedirects() throws Exception {
        // ctv is a served 320 by 480 PNG, imp is an empty response whose request the test waits
        // for, and clk is the landing page the click must open.
        JSONObject ad = new JSONObject()
                .put("type", "interstitialBanner")
                .put("ctv", host.servePng("/ctv.png", 320, 480))
                .put("imp", host.serve("/imp", new byte[0]))
                .put("clk", "https://example.com/landing");
        Controller.getInstance().loadAd("b1", ad);
        // Showing before onAdReady would race the download of the creative, so the test waits for
        // the event first.
        host.waitFor(() -> host.events.contains("onAdReady:b1"));

        DioTranslucentActivity activity = show("b1");
        View root = activity.getWindow().getDecorView();
        // The impression request goes out on show, so waiting for it also means the show path has
        // run before the asserts.
        host.waitFor(() -> host.requested("/imp"));
        assertTrue(host.events.contains("onAdShown:b1"));
        assertEquals(View.INVISIBLE, Views.find(root, ProgressBar.class, null).getVisibility());
        DioImageView image = Views.find(root, DioImageView.class, null);
        assertNotNull(image.getDrawable());

        // The first TextView under the decor view is the close control, and its text carries the
        // countdown.
        TextView close = Views.find(root, TextView.class, null);
        List<String> shown = new ArrayList<>();
        // 24 steps of 250 ms cover 6 s, enough for the countdown to reach X; only changes of text
        // are recorded, so the four polls within one second add one entry.
        for (int i = 0; i < 24; i++) {
            if (!close.getText().toString().equals(shown.isEmpty() ? "" : shown.get(shown.size() - 1))) {
                shown.add(close.getText().toString());
            }
            // At step 10, 2.5 s in, the countdown is still running, so both back and a tap on
            // close must leave the activity open.
            if (i == 10) {
                activity.onBackPressed();
                close.performClick();
                assertFalse(activity.isFinishing());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertEquals(List.of("5", "4", "3", "2", "1", "X"), shown);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The same id is shown again without a second loadAd, so the loaded ad serves a second
        // show.
        activity = show("b1");
        root = activity.getWindow().getDecorView();
        Views.find(root, DioImageView.class, null).performClick();
        assertTrue(host.events.contains("onAdClick:b1"));
        // The click first starts DioActivity, which in turn starts the ACTION_VIEW intent for clk
        // and finishes itself.
        Intent redirect = shadowOf(activity).getNextStartedActivity();
        assertEquals(DioActivity.class.getName(), redirect.getComponent().getClassName());
        DioActivity opener = Robolectric.buildActivity(DioActivity.class, redirect).setup().get();
        Intent view = shadowOf(opener).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/landing", view.getDataString());
        assertTrue(opener.isFinishing());

        // After 6 s the close control reads X; the earlier onAdClose count is taken so that the
        // assert below demands exactly one more for this close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        int closes = Collections.frequency(host.events, "onAdClose:b1");
        Views.find(root, TextView.class, "X").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(closes + 1, Collections.frequency(host.events, "onAdClose:b1"));
    }

    @Test
    public void preloadErrors() throws Exception {
        // The host does not serve this path, so the creative download fails.
        String missing = host.url("/missing.png");
        Controller.getInstance().loadAd("b2", new JSONObject().put("type", "interstitialBanner").put("ctv", missing));
        host.waitFor(() -> host.events.contains("onAdError:b2"));
        // The log line is a fixed prefix followed by the URL that failed.
        assertTrue(ShadowLog.getLogsForTag("io.display.sdk").stream()
                .anyMatch(log -> log.msg.equals("could not retrieve ctv : " + missing)));

        // Without ctv, loadAd throws at once instead of reporting through the listener.
        assertThrows(DioSdkException.class, () -> Controller.getInstance().loadAd("b3",
                new JSONObject().put("type", "interstitialBanner").put("clk", "https://example.com")));
    }
}
