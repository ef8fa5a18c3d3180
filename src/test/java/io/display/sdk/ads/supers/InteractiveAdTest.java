/*
 * Tests "interactive" ads across their four templates: a video with optional carousel images, plus
 * an icon, app name, rating and call to action. ad builds the JSON with every creative served by
 * the host fixture, and show loads it, waits for onAdReady and opens DioActivity. find and text
 * walk the view tree, and prepare hands the VideoView a MediaPlayer at full volume so a test can
 * see the ad mute it. The tests check what each template shows, closing by back, the timer, the
 * sound toggle, skip and call to action, video errors, side-by-side layout in landscape, and the
 * failure path when a download fails.
 */
package io.display.sdk.ads.supers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import io.display.sdk.Controller;
import io.display.sdk.DioActivity;
import io.display.sdk.HostFixture;

import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class InteractiveAdTest {
    @Rule
    public HostFixture host = new HostFixture();

    /** An ad with a 30 s video, two carousel images and an icon; images is 0 for none. */
    static JSONObject ad(HostFixture host, String type, String id, int images) throws Exception {
        JSONArray carousel = new JSONArray();
        for (int i = 0; i < images; i++) {
            carousel.put(new JSONObject().put("creativeUrl", host.servePng("/" + id + "c" + i + ".png", 32, 48))
                    .put("width", 320).put("height", 480));
        }
        // The video is 3 bytes with a 30 s duration; every path contains the id, so each ad's
        // files and beacons are distinct.
        JSONObject creatives = new JSONObject().put("video", new JSONArray().put(new JSONObject()
                .put("creativeUrl", host.serve("/" + id + ".mp4", new byte[]{1, 2, 3})).put("duration", 30)));
        if (images > 0) {
            creatives.put("carousel", carousel);
        }
        return new JSONObject().put("type", type).put("creatives", creatives)
                .put("icon100", host.servePng("/" + id + "i.png", 16, 16).substring(5))
                .put("appName", "Puzzle Land").put("rating", 3.5).put("callToAction", "Install")
                .put("impressionBeacon", host.serve("/imp" + id, new byte[0]))
                .put("extraImpBeacon", host.serve("/ximp" + id, new byte[0]))
                .put("skipBeacon", host.serve("/skip" + id, new byte[0]))
                .put("skippableIn", 5).put("clickUrl", "https://example.com/" + id);
    }

    /**
     * Waiting for onAdReady means every creative is cached before the show.
     */
    static ActivityController<DioActivity> show(HostFixture host, String id, JSONObject ad) throws Exception {
        Controller.getInstance().loadAd(id, ad);
        host.waitFor(() -> host.events.contains("onAdReady:" + id));
        return open(id);
    }

    /**
     * Opens without waiting; the failing-download test uses it for an ad that is not ready.
     */
    static ActivityController<DioActivity> open(String id) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Controller.getInstance().showAd(app, id);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(DioActivity.class, intent).setup();
    }

    /**
     * Collects all matches depth first with the root first, so index 0 is the first match in that
     * order.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Exact text match; null when no TextView matches.
     */
    static TextView text(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    static View root(DioActivity activity) {
        // Searches the content view rather than the decor view, so only the ad's own views are
        // found.
        return activity.findViewById(android.R.id.content);
    }

    /** Prepares the video with a player at full volume; gives it. */
    static MediaPlayer prepare(ShadowVideoView video) {
        MediaPlayer player = new MediaPlayer();
        // Volume is set to full first, so a left volume of 0 afterwards shows that the ad muted
        // the player in its prepared listener.
        player.setVolume(1f, 1f);
        video.getOnPreparedListener().onPrepared(player);
        return player;
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void eachTemplateShowsItsDataAndClosesByBackOnceCloseShows() throws Exception {
        // Each template gets its own id, so the events and requests of one pass cannot satisfy the
        // asserts of the next.
        for (String template : new String[]{"video", "video_horizontal", "carousel", "carousel_horizontal"}) {
            String id = "t-" + template;
            ActivityController<DioActivity> controller = show(host, id, ad(host, "interactive", id, 2).put("template", template));
            DioActivity activity = controller.get();
            // Both the impression and the extra impression beacons fire on show.
            host.waitFor(() -> host.requested("/imp" + id) && host.requested("/ximp" + id));
            assertTrue(host.events.contains("onAdShown:" + id));
            View root = root(activity);

            List<ImageView> images = find(root, ImageView.class);
            int shown = 0;
            // Counts only ImageViews that received a drawable; every template must show three,
            // from the two carousel images and the icon given.
            for (ImageView image : images) {
                shown += image.getDrawable() != null ? 1 : 0;
            }
            assertEquals(template, 3, shown);
            assertNotNull(text(root, "Puzzle Land"));
            assertEquals(3.5f, find(root, RatingBar.class).get(0).getRating(), 0.01f);
            assertEquals("Install", find(root, Button.class).get(0).getText().toString());

            ShadowVideoView video = shadowOf(find(root, VideoView.class).get(0));
            // The video plays from its cached file and is already started.
            assertTrue(video.getVideoURIString().startsWith("file:"));
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            assertEquals(0f, shadowOf(prepare(video)).getLeftVolume(), 0f);

            // Before the 5 s skip time, back does nothing.
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            // a recreation (a change that the activity does not handle) is no close
            activity = controller.recreate().get();
            // After the recreation, 5 s of looper time reach skippableIn and back then finishes
            // the activity; onAdClose comes only on destroy, and exactly once.
            idle(5);
            activity.onBackPressed();
            assertTrue(template, activity.isFinishing());
            assertFalse(host.events.contains("onAdClose:" + id));
            controller.pause().stop().destroy();
            assertEquals(1, Collections.frequency(host.events, "onAdClose:" + id));
        }
    }

    @Test
    public void videoTimerSoundSkipAndCta() throws Exception {
        DioActivity activity = show(host, "i-play", ad(host, "interactive", "i-play", 1).put("template", "video")).get();
        View root = root(activity);
        VideoView videoView = find(root, VideoView.class).get(0);
        MediaPlayer player = prepare(shadowOf(videoView));
        // The timer shows the seconds left: 30 at the start and 26 after a seek to 4 s.
        assertNotNull(text(root, "30"));
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        // Tapping SOUND OFF unmutes the player, so the volume returns to 1.
        text(root, "SOUND OFF").performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

        videoView.seekTo(4000);
        idle(1);
        assertNotNull(text(root, "26"));
        // At 4 s, before skippableIn of 5, the skip control is gone. At 5 s it shows, and a tap
        // sends the skip beacon and stops the video.
        assertEquals(View.GONE, text(root, "SKIP \u25B6").getVisibility());
        videoView.seekTo(5000);
        idle(1);
        text(root, "SKIP \u25B6").performClick();
        host.waitFor(() -> host.requested("/skipi-play"));
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).getCurrentVideoState());

        // a video that is not skippable before it ends shows no skip
        DioActivity other = show(host, "i-long", ad(host, "interactive", "i-long", 1).put("template", "video").put("skippableIn", 30)).get();
        // When skippableIn equals the 30 s duration, no skip text appears at all.
        assertTrue(find(root(other), TextView.class).stream().noneMatch(v -> v.getText().toString().startsWith("SKIP")));

        // The call-to-action button stops the video and redirects to clickUrl with onAdClick; the
        // redirect is read from the application shadow.
        find(root(other), Button.class).get(0).performClick();
        assertEquals(ShadowVideoView.STOP, shadowOf(find(root(other), VideoView.class).get(0)).getCurrentVideoState());
        Intent redirect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/i-long", redirect.getStringExtra("clk"));
        assertTrue(host.events.contains("onAdClick:i-long"));
    }

    @Test
    public void videoErrorStopsAndLogsTheFile() throws Exception {
        DioActivity activity = show(host, "i-err", ad(host, "interactive", "i-err", 1).put("template", "carousel")).get();
        ShadowVideoView video = shadowOf(find(root(activity), VideoView.class).get(0));
        // The what and extra codes appear in the log joined by '-', so 1 and -1004 become
        // "1--1004".
        video.getOnErrorListener().onError(null, 1, -1004);
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        String log = ShadowLog.getLogsForTag("io.display.sdk").get(ShadowLog.getLogsForTag("io.display.sdk").size() - 1).msg;
        assertTrue(log, log.startsWith("video error no.1--1004 when loading url /"));
        // The log also carries JSON about the cached file: readable, a size of 3 bytes matching
        // the served video, and the placement id.
        assertTrue(log, log.contains("\"readable\":true") && log.contains("\"size\":3") && log.contains("\"placement\":\"i-err\""));
    }

    @Test
    public void horizontalTemplatesLieSideBySideInLandscapeOnly() throws Exception {
        for (String template : new String[]{"carousel_horizontal", "carousel"}) {
            DioActivity activity = show(host, "o-" + template, ad(host, "interactive", "o-" + template, 1).put("template", template)).get();
            // The first LinearLayout in the tree is the main layout, vertical in portrait for both
            // templates.
            LinearLayout main = find(root(activity), LinearLayout.class).get(0);
            assertEquals(LinearLayout.VERTICAL, main.getOrientation());
            Configuration landscape = new Configuration(activity.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // onConfigurationChanged is called directly with a landscape copy of the
            // configuration; only the horizontal template turns its main layout horizontal.
            activity.onConfigurationChanged(landscape);
            assertEquals(template, template.endsWith("horizontal") ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL, main.getOrientation());
        }
    }

    @Test
    public void failedDownloadErrsAndShowingBeforeReadyCloses() throws Exception {
        JSONObject ad = ad(host, "interactive", "i-404", 1).put("template", "carousel");
        // The single carousel image now points at an unserved path, so its download fails.
        ad.getJSONObject("creatives").getJSONArray("carousel").getJSONObject(0).put("creativeUrl", host.url("/none.png"));
        Controller.getInstance().loadAd("i-404", ad);
        // Opened before ready, the activity finishes at once; onAdError follows and onAdReady
        // never comes.
        assertTrue(open("i-404").get().isFinishing());
        host.waitFor(() -> host.events.contains("onAdError:i-404"));
        assertFalse(host.events.contains("onAdReady:i-404"));
    }
}
