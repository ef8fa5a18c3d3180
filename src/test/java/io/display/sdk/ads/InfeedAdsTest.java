/*
 * Robolectric tests that load each in-feed type through the Controller, place its container in a
 * plain Activity and check the views built, the HostFixture events and server requests, and the
 * redirects opened on clicks. Downloads and beacons finish off the main thread, so tests wait on
 * host.waitFor, which also drains the main looper. show, ad, webView and icon reach into the view
 * tree by child index, so they depend on how each ad lays out its views.
 */
package io.display.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import io.display.sdk.Controller;
import io.display.sdk.DioActivity;
import io.display.sdk.DioSdkException;
import io.display.sdk.HostFixture;
import io.display.sdk.ads.supers.InfeedAd;
import io.display.sdk.ads.supers.InfeedVideoAd;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The four in-feed ads, rendered through the Controller into a host activity's layout. */
@RunWith(RobolectricTestRunner.class)
public class InfeedAdsTest {
    /**
     * A fresh fixture per test: a new local server and a Controller initialised with the fixture
     * as its event listener.
     */
    @Rule
    public HostFixture host = new HostFixture();
    /**
     * Robolectric's application, whose shadow records the activities the ad starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bannerShowsImageCountsAndRedirects() throws Exception {
        // The click URL is external and never fetched; only the image and the empty-bodied
        // impression are served locally.
        Controller.getInstance().loadAd("ib1", new JSONObject().put("type", "infeedBanner")
                .put("ctv", host.servePng("/ctv.png", 300, 150)).put("imp", host.serve("/imp", new byte[0]))
                .put("clk", "https://example.com/b"));
        host.waitFor(() -> host.events.contains("onAdReady:ib1"));
        View container = show("ib1");
        host.waitFor(() -> host.requested("/imp"));
        assertTrue(host.events.contains("onAdShown:ib1"));
        assertTrue(host.events.contains("onAdCompleted:ib1"));
        assertTrue(container.getWidth() > 0);
        // The container keeps the image's 300 by 150 ratio, so a width of 480 would give a height
        // of 240.
        assertEquals(container.getWidth() / 2, container.getHeight());

        // The ad's view holds a coloured backdrop whose first child is the image.
        ViewGroup backdrop = (ViewGroup) ((ViewGroup) ad("ib1").getView()).getChildAt(0);
        assertEquals(0x88AAAAAA, ((ColorDrawable) backdrop.getBackground()).getColor());
        ImageView image = (ImageView) backdrop.getChildAt(0);
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        assertTrue(host.events.contains("onAdClick:ib1"));
        assertOpens("https://example.com/b");

        // A banner without a ctv image is refused when loaded, with an exception rather than an
        // event.
        try {
            Controller.getInstance().loadAd("ib2", new JSONObject().put("type", "infeedBanner"));
            fail();
        } catch (DioSdkException expected) {
        }
    }

    @Test
    public void bannerShownBeforeItsImageWaitsForIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ib3's image exists but can only download once the test lets the looper run; ib4 points
        // at a path the server answers with 404.
        Controller.getInstance().loadAd("ib3", new JSONObject().put("type", "infeedBanner")
                .put("ctv", host.servePng("/late.png", 20, 20)));
        Controller.getInstance().loadAd("ib4", new JSONObject().put("type", "infeedBanner")
                .put("ctv", host.url("/missing.png")));
        // rendered at once: the downloads can answer only once the main looper runs
        activity.setContentView(Controller.getInstance().getInfeedAdContainer(activity, "ib3"));
        // No image yet, so the ad reports no width.
        assertEquals(0, ad("ib3").getWidth());
        Controller.getInstance().getInfeedAdContainer(activity, "ib4");
        // A late image still shows the banner, while a failed one errors and closes the placement
        // without ever showing it.
        host.waitFor(() -> host.events.contains("onAdShown:ib3") && host.events.contains("onAdClose:ib4"));
        assertTrue(host.events.contains("onAdError:ib4"));
        assertFalse(host.events.contains("onAdShown:ib4"));
    }

    @Test
    public void htmlLoadsMarkupAndRedirectsLinks() throws Exception {
        String markup = "<html><body style='color:#333'><a href='https://example.com/h'>go</a></body></html>";
        // ih1 has an impression URL and JavaScript on; ih2 has an empty impression and JavaScript
        // off, to check that jsEnabled drives the WebView setting each way.
        Controller.getInstance().loadAd("ih1", new JSONObject().put("type", "infeedHtml")
                .put("markup", markup).put("imp", host.serve("/himp", new byte[0])).put("jsEnabled", true));
        Controller.getInstance().loadAd("ih2", new JSONObject().put("type", "infeedHtml")
                .put("markup", markup).put("imp", "").put("jsEnabled", false));
        show("ih1");
        show("ih2");
        WebView web = webView("ih1");
        // The page data is exactly the markup passed in.
        assertEquals(markup, shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(webView("ih2").getSettings().getJavaScriptEnabled());
        host.waitFor(() -> host.requested("/himp"));
        assertTrue(host.events.contains("onAdShown:ih1"));
        assertTrue(host.events.contains("onAdCompleted:ih1"));

        // as the WebView of API 24 and up asks its client about a link the page opens
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://example.com/h"));
        // The proxy answers every method with the link's Uri, so getUrl returns it; true means the
        // ad took the link over, and assertOpens checks it went to the redirect.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertOpens("https://example.com/h");
    }

    @Test
    public void videoPlaysMutedSwitchesSoundAndEndsOnCard() throws Exception {
        byte[] video = new byte[1234];
        // A 1234-byte body lets the test tell, by file size, that the VideoView plays the
        // downloaded copy.
        Controller.getInstance().loadAd("iv1", new JSONObject().put("type", "infeedVideo")
                .put("landingCard", host.servePng("/card.png", 48, 32)).put("video", host.serve("/v.mp4", video))
                .put("clk", "https://example.com/v").put("duration", 10).put("vwidth", 480).put("vheight", 320));
        // Ready alone is not enough: the test also waits until the video URL resolves to a local
        // file.
        host.waitFor(() -> host.events.contains("onAdReady:iv1") && isLocal("iv1", host.url("/v.mp4")));
        View container = show("iv1");
        ViewGroup videoLayer = (ViewGroup) ad("iv1").getView().getChildAt(0);
        VideoView videoView = (VideoView) videoLayer.getChildAt(0);
        assertEquals(video.length, new File(Uri.parse(shadowOf(videoView).getVideoURIString()).getPath()).length());
        ImageView soundOn = icon(videoLayer, 0);
        ImageView soundOff = icon(videoLayer, 1);

        ((InfeedVideoAd) ad("iv1")).pause();
        // The ad is paused before the player is prepared, yet preparing starts playback, muted at
        // volume 0.
        MediaPlayer player = prepare(videoView);
        assertTrue(player.isPlaying());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(View.VISIBLE, soundOff.getVisibility());
        assertEquals(View.GONE, soundOn.getVisibility());
        // A click on the sound-off icon right after start leaves the clip muted.
        soundOff.performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second on the looper the same click unmutes both channels to 0.8 and swaps the
        // icons.
        soundOff.performClick();
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(0.8f, shadowOf(player).getRightVolume(), 0f);
        assertEquals(View.VISIBLE, soundOn.getVisibility());
        soundOn.performClick();
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
        assertEquals(View.VISIBLE, soundOff.getVisibility());

        // Completion replaces the video layer with the landing card, child 1 of the ad's view, and
        // counts as completed.
        shadowOf(videoView).getOnCompletionListener().onCompletion(player);
        assertEquals(View.GONE, videoLayer.getVisibility());
        ImageView card = (ImageView) ((ViewGroup) ad("iv1").getView().getChildAt(1)).getChildAt(0);
        assertEquals(48, ((BitmapDrawable) card.getDrawable()).getBitmap().getWidth());
        assertTrue(host.events.contains("onAdCompleted:iv1"));
        card.performClick();
        assertTrue(host.events.contains("onAdClick:iv1"));
        assertOpens("https://example.com/v");
        assertStopsOnceRemoved(container);
    }

    @Test
    public void vastVideoPlaysFirstVideoAndTracksOnce() throws Exception {
        // %5$s reuses the fifth argument, the /t URL, so each tracking event is told apart only by
        // its query.
        JSONObject json = new JSONObject(String.format("{type:infeedVastVideo, duration:10, clickUrl:'https://example.com/c',"
                + "videos:[{url:'%s', width:640, height:360},{url:'%s'}], impressions:['%s'], progressEvents:[{offset:1, url:'%s'}],"
                + "trackingEvents:{start:['%5$s?start'], mute:['%5$s?mute'], unmute:['%5$s?unmute'], click:['%5$s?click'],"
                + "firstQuartile:['%5$s?q1'], midPoint:['%5$s?q2'], thirdQuartile:['%5$s?q3'], complete:['%5$s?q4']}}",
                host.serve("/one.mp4", new byte[300]), host.serve("/two.mp4", new byte[200]),
                host.serve("/vimp", new byte[0]), host.serve("/p1", new byte[0]), host.serve("/t", new byte[0])));
        Controller.getInstance().loadAd("iv2", json);
        host.waitFor(() -> host.events.contains("onAdReady:iv2") && isLocal("iv2", host.url("/one.mp4")));
        // Without any VAST fields the load fails through an onAdError event, with no exception
        // thrown.
        Controller.getInstance().loadAd("iv3", new JSONObject().put("type", "infeedVastVideo"));
        assertTrue(host.events.contains("onAdError:iv3"));
        View container = show("iv2");
        ViewGroup videoLayer = (ViewGroup) ad("iv2").getView().getChildAt(0);
        VideoView videoView = (VideoView) videoLayer.getChildAt(0);
        // 300 bytes is the first video's size, so the first entry is the one downloaded and
        // played.
        assertEquals(300, new File(Uri.parse(shadowOf(videoView).getVideoURIString()).getPath()).length());
        assertTrue(host.events.contains("onAdShown:iv2"));

        ((InfeedVideoAd) ad("iv2")).pause();
        MediaPlayer player = prepare(videoView);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Muting and unmuting twice must still send each of those beacons once, as counted at the
        // end.
        for (int i = 0; i < 2; i++) {
            icon(videoLayer, 1).performClick();
            assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0f);
            icon(videoLayer, 0).performClick();
            assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        }
        // two ticks land in second 1; a 10 s video is three quarters through at 8 s, not done
        for (int second = 1; second <= 9; second++) {
            // Stopping at 9 s keeps the clip short of its end, so complete may come only from the
            // completion call.
            videoView.seekTo(second * 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(second == 1 ? 1600 : 800));
        }
        host.waitFor(() -> host.requested("/t?q3"));
        // The pause gives any complete beacon time to arrive before its absence is asserted.
        Thread.sleep(300);
        assertFalse(host.requested("/t?q4"));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point form a tap on the video, which takes the
        // click URL.
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertOpens("https://example.com/c");
        shadowOf(videoView).getOnCompletionListener().onCompletion(player);
        assertTrue(host.events.contains("onAdCompleted:iv2"));

        String[] beacons = {"/vimp", "/p1", "/t?start", "/t?mute", "/t?unmute", "/t?click", "/t?q1", "/t?q2", "/t?q3", "/t?q4"};
        host.waitFor(() -> host.requests.containsAll(java.util.Arrays.asList(beacons)));
        // Waiting again lets any repeat request land before the counts.
        Thread.sleep(300);
        // Only these six are counted; the quartile beacons are checked for presence, not for
        // count.
        for (String beacon : new String[]{"/vimp", "/p1", "/t?start", "/t?mute", "/t?unmute", "/t?click"}) {
            assertEquals(beacon, 1, host.requests.stream().filter(beacon::equals).count());
        }
        // The second video is never fetched.
        assertFalse(host.requested("/two.mp4"));
        assertStopsOnceRemoved(container);
    }

    /** Once the host takes the ad's view away, nothing of it stays scheduled past the clip and its timers. */
    private static void assertStopsOnceRemoved(View container) {
        ((ViewGroup) container.getParent()).removeView(container);
        // Twenty seconds outlasts the 10 s clip; afterwards an empty main looper reports no next
        // task, shown as Duration.ZERO.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private InfeedAd ad(String placementId) {
        // The cast holds for the four in-feed types loaded here.
        return (InfeedAd) Controller.getInstance().getAd(placementId);
    }

    /** The host's own activity, with the placement's container as its content. */
    private View show(String placementId) throws DioSdkException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View container = Controller.getInstance().getInfeedAdContainer(activity, placementId);
        activity.setContentView(container);
        // Runs the work the ad posted while attaching, such as its shown event, before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    private boolean isLocal(String placementId, String url) {
        // The file scheme marks a preloaded copy rather than the remote address.
        return "file".equals(ad(placementId).getPreloadedFileUri(url).getScheme());
    }

    private WebView webView(String placementId) {
        // Child 0 of the ad's view holds the WebView first.
        return (WebView) ((ViewGroup) ad(placementId).getView().getChildAt(0)).getChildAt(0);
    }

    private static ImageView icon(ViewGroup videoLayer, int index) {
        // Icon 0 is sound-on and icon 1 sound-off, inside child 1 of the video layer.
        return (ImageView) ((ViewGroup) videoLayer.getChildAt(1)).getChildAt(index);
    }

    /** Hands the VideoView's prepared listener a player that runs a 10 s clip. */
    private static MediaPlayer prepare(VideoView videoView) throws Exception {
        DataSource clip = DataSource.toDataSource("clip");
        // A 10 s clip with no preparation delay, so prepare returns at once.
        ShadowMediaPlayer.addMediaInfo(clip, new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("clip");
        player.prepare();
        // The ad's own prepared listener is called by hand with this player, as nothing else
        // prepares one.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        return player;
    }

    /** The redirect started, and the library's activity opening the URL from it. */
    private void assertOpens(String url) {
        Intent redirect = shadowOf(app).getNextStartedActivity();
        // The first start is the library's activity, and only building it with that intent starts
        // the view intent for the URL.
        assertEquals(DioActivity.class.getName(), redirect.getComponent().getClassName());
        Robolectric.buildActivity(DioActivity.class, redirect).setup();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }
}
