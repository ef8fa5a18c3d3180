/*
 * Plays VAST video interstitials under Robolectric. showAndPlay builds an ad with one video, a 5 s
 * skip, and impression, quartile, click, completion and one progress beacon, all served by the
 * host fixture. It then loads and shows the ad and hands the VideoView a prepared 20 s
 * MediaPlayer. playAt seeks and then advances the main looper so the ad's timers see each
 * position, and the tests read the beacon requests and the on-screen text. The cases are a cached
 * file played with each beacon once plus a click and completion, a landscape ad played from its
 * remote URL and then skipped, and a 2 s video whose quartiles all fire.
 */
package io.display.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.VideoView;

import io.display.sdk.Controller;
import io.display.sdk.DioActivity;
import io.display.sdk.HostFixture;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InterstitialVastVideoTest {
    @Rule
    public HostFixture host = new HostFixture();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One player is shared by showAndPlay and the completion call, so onCompletion gets the same
     * player the ad was prepared with.
     */
    private final MediaPlayer player = new MediaPlayer();
    /**
     * Set by showAndPlay and replaced after the landscape recreation; text reads views from it.
     */
    private DioActivity activity;

    /**
     * Each tracking field takes an array of URLs; one local path per event lets the tests tell the
     * events apart by path.
     */
    private JSONArray beacon(String path) {
        return new JSONArray().put(host.url(path));
    }

    /** Loads a VAST ad of the duration skippable after 5 s, shows it on the portrait screen and lets the player start. */
    private VideoView showAndPlay(String id, String videoUrl, boolean landscape, int duration) throws Exception {
        // A 640 by 360 video is landscape and 640 by 960 is portrait; duration, skippableIn and
        // the progress offset are in seconds.
        JSONObject ad = new JSONObject().put("type", "interstitialVastVideo")
                .put("videos", new JSONArray().put(new JSONObject().put("url", videoUrl).put("width", 640).put("height", landscape ? 360 : 960)))
                .put("duration", duration).put("skippableIn", 5).put("impressions", beacon("/imp"))
                .put("trackingEvents", new JSONObject().put("start", beacon("/start")).put("click", beacon("/click"))
                        .put("firstQuartile", beacon("/q1")).put("midPoint", beacon("/q2"))
                        .put("thirdQuartile", beacon("/q3")).put("complete", beacon("/q4")))
                .put("progressEvents", new JSONArray().put(new JSONObject().put("offset", 3).put("url", host.url("/p3"))))
                .put("clickUrl", "https://example.com/v");
        Controller.getInstance().loadAd(id, ad);
        Ad loaded = Controller.getInstance().getAd(id);
        // In portrait the test waits until the video is cached as a file: URI. The landscape case
        // shows at once with an unserved URL.
        if (!landscape) {
            host.waitFor(() -> host.events.contains("onAdReady:" + id) && "file".equals(loaded.getPreloadedFileUri(videoUrl).getScheme()));
        }
        Controller.getInstance().showAd(app, id);
        ActivityController<DioActivity> controller = Robolectric.buildActivity(DioActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        activity = controller.get();
        if (landscape) {
            // the ad asks for landscape; when the device turns, the activity recreates itself
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
            // The flag is checked before the configuration change that recreates the activity.
            assertTrue(activity.suppressShutdownHandling);
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
            shadowOf(Looper.getMainLooper()).idle();
            // After configurationChange the controller holds the new activity instance, so the
            // field is reassigned before any view lookup.
            activity = controller.get();
        }
        VideoView video = Views.find(activity.getWindow().getDecorView(), VideoView.class, null);
        // Registers 20000 ms of media with no preparation delay for data source "v", so prepare
        // succeeds and the player reports a 20 s duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("v"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        player.setDataSource("v");
        player.prepare();
        // The ad's own prepared listener is called with this player, as the VideoView would call
        // it on a device.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    /**
     * Seconds become milliseconds for seekTo; 800 ms of looper time after each seek lets periodic
     * checks see the new position.
     */
    private void playAt(VideoView video, int... seconds) {
        for (int second : seconds) {
            video.seekTo(second * 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        }
    }

    private TextView text(String prefix) {
        return Views.find(activity.getWindow().getDecorView(), TextView.class, prefix);
    }

    @Test
    public void playsCachedFileWithBeaconsClickAndCompletion() throws Exception {
        String url = host.serve("/v.mp4", new byte[4096]);
        VideoView video = showAndPlay("v1", url, false, 20);
        // A file: scheme shows that the cached copy plays, not the remote URL.
        assertTrue(shadowOf(video).getVideoURIString().startsWith("file:"));
        assertTrue(host.events.contains("onAdShown:v1"));
        assertNotNull(text("Video will end in 20 seconds"));
        assertNotNull(text("Skip in 5"));

        // Positions 3 and 5 are each played twice. The asserts below prove that /p3 (offset 3) and
        // /q1 (a quarter of 20 s, which is 5 s) are each sent once, even though their points are
        // passed again.
        playAt(video, 3, 3, 5, 5, 10, 15, 20);
        host.waitFor(() -> host.requests.containsAll(List.of("/imp", "/start", "/p3", "/q1", "/q2", "/q3", "/q4")));
        // The pause gives any duplicate beacon time to arrive before the counts are taken.
        Thread.sleep(300);
        assertEquals(1, Collections.frequency(host.requests, "/q1"));
        assertEquals(1, Collections.frequency(host.requests, "/p3"));
        assertNotNull(text("Video will end in 0 seconds"));

        // An ACTION_UP on the video counts as a click: the click beacon, onAdClick and a redirect
        // with clickUrl follow.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        host.waitFor(() -> host.requested("/click"));
        assertTrue(host.events.contains("onAdClick:v1"));
        Intent redirect = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/v", redirect.getStringExtra("clk"));

        // Completion reports onAdCompleted and finishes the activity.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        assertTrue(host.events.contains("onAdCompleted:v1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turnsToLandscapePlaysRemoteUrlWhenNotDownloadedAndSkips() throws Exception {
        String url = host.url("/missing.mp4");
        // The download of the unserved path fails, so onAdError arrives while the video still
        // plays from its remote URL.
        VideoView video = showAndPlay("v2", url, true, 20);
        assertEquals(url, shadowOf(video).getVideoURIString());
        host.waitFor(() -> host.events.contains("onAdError:v2"));

        // At 4 s the skip control reads "Skip in 1" and a tap is ignored. At 5 s it reads "Skip",
        // and a tap stops the video and closes the ad without onAdCompleted.
        playAt(video, 4);
        text("Skip in 1").performClick();
        assertFalse(activity.isFinishing());
        playAt(video, 5);
        text("Skip").performClick();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertTrue(activity.isFinishing());
        assertFalse(host.events.contains("onAdCompleted:v2"));
    }

    @Test
    public void videoUnderFourSecondsSendsEveryQuartile() throws Exception {
        VideoView video = showAndPlay("v3", host.serve("/s.mp4", new byte[64]), false, 2);
        // Positions come in whole seconds. For this 2 s ad the test expects the first quartile and
        // the midpoint by 1 s and the third quartile and complete only at 2 s, so none is skipped.
        playAt(video, 0, 1);
        host.waitFor(() -> host.requests.containsAll(List.of("/q1", "/q2")));
        assertFalse(host.requested("/q3"));
        playAt(video, 2);
        host.waitFor(() -> host.requests.containsAll(List.of("/q3", "/q4")));
    }
}
