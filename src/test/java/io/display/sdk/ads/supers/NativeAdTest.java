/*
 * Exercises native ads loaded through the shared Controller against a local HostFixture, which
 * records each request path and each listener event as a string such as "onAdReady:n1". With
 * caching on, the icons, creative and video are fetched and onAdReady waits until every download
 * has finished or failed. With caching off, the ad is ready inside loadAd and keeps the remote
 * URLs. Further tests check parsed fields, impression beacons, and click handling through
 * DioActivity.
 */
package io.display.sdk.ads.supers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.display.sdk.Controller;
import io.display.sdk.DioActivity;
import io.display.sdk.HostFixture;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * Fresh fixture per test: its URLs go into the ad JSON, and its requests, events and
     * lastReward are what the assertions read.
     */
    @Rule
    public HostFixture host = new HostFixture();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Served as the video body so the cached file can be compared byte for byte.
     */
    private final byte[] video = "video bytes".getBytes();

    /**
     * The prefix keeps each test's paths apart so requested() checks only that test's files; for p
     * "a" the paths are /ai100.png, /ai200.png, /actv.png and /av.mp4, with PNG sizes 100x100,
     * 200x200 and 300x250 that later assertions check.
     */
    private JSONObject assets(String p) throws Exception {
        return new JSONObject().put("type", "native")
                .put("icon100", host.servePng("/" + p + "i100.png", 100, 100))
                .put("icon200", host.servePng("/" + p + "i200.png", 200, 200))
                .put("creativeUrl", host.servePng("/" + p + "ctv.png", 300, 250))
                .put("videoUrl", host.serve("/" + p + "v.mp4", video));
    }

    /**
     * The caching flag is set for this id before loadAd, and with it off no request is made; the
     * cast relies on type "native" producing a NativeAd.
     */
    private NativeAd load(String id, JSONObject json, boolean caching) throws Exception {
        Controller.getInstance().setNativeAdCaching(id, caching);
        Controller.getInstance().loadAd(id, json);
        return (NativeAd) Controller.getInstance().getAd(id);
    }

    @Test
    public void cachingOnDownloadsAssetsThenReady() throws Exception {
        NativeAd ad = load("n1", assets("a"), true);
        // Polls for at most 500 × 10 ms = 5 s until all four asset requests have arrived, leaving
        // early once they have.
        for (int i = 0; i < 500 && host.requests.size() < 4; i++) {
            Thread.sleep(10);
        }
        // Even after every request has arrived, a 300 ms pause and one main-looper task, onAdReady
        // is still absent, so readiness is not announced when downloads merely start.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(host.events.contains("onAdReady:n1"));
        host.waitFor(() -> host.events.contains("onAdReady:n1"));
        assertTrue(ad.isCached());
        // Bitmaps decode at the served sizes, and the video is rewritten to a local file URI whose
        // contents equal the served bytes.
        assertEquals(100, ad.getIconBitmap(100).getWidth());
        assertEquals(200, ad.getIconBitmap(200).getWidth());
        assertEquals(250, ad.getCreativeBitmap().getHeight());
        assertEquals("file", ad.getVideoUri().getScheme());
        assertArrayEquals(video, Files.readAllBytes(new File(ad.getVideoUri().getPath()).toPath()));
    }

    @Test
    public void cachingOnReadyAlsoWhenOneFails() throws Exception {
        // The creative points at an unserved path; the other three assets are still fetched, the
        // ad still becomes ready and cached, and only the creative bitmap is null.
        NativeAd ad = load("n2", assets("b").put("creativeUrl", host.url("/missing.png")), true);
        host.waitFor(() -> host.events.contains("onAdReady:n2"));
        assertTrue(host.requested("/bv.mp4") && host.requested("/bi100.png") && host.requested("/bi200.png"));
        assertTrue(ad.isCached());
        assertNull(ad.getCreativeBitmap());
        assertEquals(100, ad.getIconBitmap(100).getWidth());
    }

    @Test
    public void readyAtOnceWithoutDownloads() throws Exception {
        JSONObject json = assets("c");
        // Without caching, onAdReady is already recorded when load returns, with no waiting.
        NativeAd ad = load("n3", json, false);
        assertTrue(host.events.contains("onAdReady:n3"));
        // Even after a pause and a fully idled main looper no request was made, no bitmaps exist,
        // and the video URI is the JSON URL unchanged.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.requests.isEmpty());
        assertFalse(ad.isCached());
        assertNull(ad.getIconBitmap(100));
        assertNull(ad.getIconBitmap(200));
        assertNull(ad.getCreativeBitmap());
        assertEquals(json.getString("videoUrl"), ad.getVideoUri().toString());

        // caching on, but nothing to download: ready at once too
        assertTrue(load("n5", new JSONObject().put("type", "native").put("appName", "Game"), true).isCached());
        // Caching on with no asset URLs counts as cached and ready at once.
        assertTrue(host.events.contains("onAdReady:n5"));
    }

    @Test
    public void fields() throws Exception {
        // Built with caching off so only parsing is checked; it mixes protocol-relative, http and
        // https URLs.
        NativeAd ad = load("n4", new JSONObject().put("type", "native")
                .put("shortDescription", "Fun").put("appName", "Game").put("pkgName", "com.game")
                .put("appCategories", new JSONArray().put("Puzzle").put("Kids")).put("rating", 4.5)
                .put("contentRating", "Everyone").put("numDownloads", "1M+").put("callToAction", "Install")
                .put("icon100", "//cdn.test/i100.png").put("icon200", "http://cdn.test/i200.png")
                .put("creativeUrl", "https://cdn.test/c.png").put("creativeWidth", 300).put("creativeHeight", 250)
                .put("videoUrl", "//cdn.test/v.mp4").put("videoWidth", 640).put("videoHeight", 360), false);
        assertEquals("Fun", ad.getDescription());
        assertEquals("Game", ad.getAppName());
        assertEquals("com.game", ad.getPackageName());
        assertArrayEquals(new String[] {"Puzzle", "Kids"}, ad.getAppCategories());
        // A delta of 0 requires the exact double.
        assertEquals(4.5, ad.getRating(), 0);
        assertEquals("Everyone", ad.getContentRating());
        assertEquals("1M+", ad.getNumberOfDownloads());
        assertEquals("Install", ad.getCallToAction());
        assertEquals("http://cdn.test/i100.png", ad.getIconUrl(100));
        assertEquals("http://cdn.test/i200.png", ad.getIconUrl(200));
        assertEquals("https://cdn.test/c.png", ad.getCreativeUrl());
        assertEquals("http://cdn.test/v.mp4", ad.getVideoUri().toString());
        assertEquals(300, ad.getCreativeWidth());
        assertEquals(250, ad.getCreativeHeight());
        assertEquals(640, ad.getVideoWidth());
        assertEquals(360, ad.getVideoHeight());
    }

    @Test
    public void impressionThenBeacons() throws Exception {
        // Both beacons are served with empty bodies; only the requests matter.
        NativeAd ad = load("n5", new JSONObject().put("type", "native")
                .put("impressionBeacon", host.serve("/imp", new byte[0]))
                .put("extraImpBeacon", host.serve("/imp2", new byte[0])), false);
        ad.sendImpression();
        // onAdShown is recorded synchronously by sendImpression, while the two beacon requests
        // arrive later and must be waited for.
        assertTrue(host.events.contains("onAdShown:n5"));
        host.waitFor(() -> host.requested("/imp") && host.requested("/imp2"));
    }

    @Test
    public void clickRedirectsWithAppOffer() throws Exception {
        // An "app" offering with an id turns the click into a DioActivity launch carrying appId
        // "77" and cpnId "5" instead of opening the URL directly.
        NativeAd ad = load("n6", new JSONObject().put("type", "native").put("clickUrl", "https://example.com/go")
                .put("offering", new JSONObject().put("type", "app").put("id", "77").put("cpn", "5")), false);
        ad.sendClick(app);
        assertTrue(host.events.contains("onAdClick:n6"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DioActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("77", started.getStringExtra("appId"));
        assertEquals("5", started.getStringExtra("cpnId"));
        // Creating DioActivity from the captured intent is what starts the ACTION_VIEW on
        // clickUrl, so the redirect happens inside that activity.
        Robolectric.buildActivity(DioActivity.class, started).setup();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/go", view.getDataString());
    }

    @Test
    public void clickWithoutAppOfferOrUrl() throws Exception {
        // With a "web" offering, the click URL travels as the "clk" extra and no appId is added.
        NativeAd plain = load("n7", new JSONObject().put("type", "native").put("clickUrl", "https://example.com/p")
                .put("offering", new JSONObject().put("type", "web").put("id", "78")), false);
        plain.sendClick(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.com/p", started.getStringExtra("clk"));
        assertFalse(started.hasExtra("appId"));

        // An app offering with no id and no clickUrl makes the click do nothing: no onAdClick
        // event and no activity.
        NativeAd empty = load("n8", new JSONObject().put("type", "native")
                .put("offering", new JSONObject().put("type", "app")), false);
        empty.sendClick(app);
        assertFalse(host.events.contains("onAdClick:n8"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
