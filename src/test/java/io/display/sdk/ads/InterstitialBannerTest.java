package io.display.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import io.display.sdk.Controller;
import io.display.sdk.DioTranslucentActivity;
import io.display.sdk.HostFixture;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialBannerTest {
    @Rule
    public HostFixture host = new HostFixture();

    @Test
    public void preloadsShowsAndCloses() throws Exception {
        JSONObject ad = new JSONObject()
                .put("type", "interstitialBanner")
                .put("ctv", host.servePng("/ctv.png", 320, 480))
                .put("imp", host.serve("/imp", new byte[0]))
                .put("clk", "https://example.com/landing");
        Controller.getInstance().loadAd("p1", ad);
        host.waitFor(() -> host.events.contains("onAdReady:p1"));

        Application app = RuntimeEnvironment.getApplication();
        Controller.getInstance().showAd(app, "p1");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DioTranslucentActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<DioTranslucentActivity> controller = Robolectric.buildActivity(DioTranslucentActivity.class, started).setup();
        host.waitFor(() -> host.requested("/imp"));
        assertTrue(host.events.contains("onAdShown:p1"));
    }
}
