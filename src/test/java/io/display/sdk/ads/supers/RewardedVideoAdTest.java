/*
 * Drives rewarded video ads shown in DioActivity, using the InteractiveAdTest helpers to build the
 * ad JSON, show it, and search the view tree. The tests check that closing stays blocked until the
 * video completes, when the reward banner, close button and reward callback appear. They also
 * cover video errors, which fall back to the image end card or finish the activity, and the
 * horizontal format's layout before and after playback. Video completion and errors are triggered
 * by calling the shadow VideoView's listeners directly.
 */
package io.display.sdk.ads.supers;

import static io.display.sdk.ads.supers.InteractiveAdTest.ad;
import static io.display.sdk.ads.supers.InteractiveAdTest.find;
import static io.display.sdk.ads.supers.InteractiveAdTest.root;
import static io.display.sdk.ads.supers.InteractiveAdTest.show;
import static io.display.sdk.ads.supers.InteractiveAdTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.VideoView;

import io.display.sdk.DioActivity;
import io.display.sdk.HostFixture;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoAdTest {
    @Rule
    public HostFixture host = new HostFixture();

    /**
     * The images count goes to the shared ad builder, and the coin × 5 reward feeds both the
     * banner text and host.lastReward.
     */
    private JSONObject rewarded(String id, int images) throws Exception {
        return ad(host, "rewardedVideo", id, images).put("format", "in_app")
                .put("offering", new JSONObject().put("rewardName", "coin").put("rewardAmount", 5));
    }

    @Test
    public void closesOnlyAfterTheVideoAndRewards() throws Exception {
        // The ad asks for sensor landscape; once the device turns, Robolectric keeps the same
        // activity and VideoView and playback stays started, so nothing is rebuilt.
        ActivityController<DioActivity> controller = show(host, "r-done", rewarded("r-done", 1));
        DioActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        View root = root(activity);
        VideoView video = find(root, VideoView.class).get(0);
        // the device turns as asked: the same activity goes on with the same video
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        assertSame(video, find(root, VideoView.class).get(0));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        host.waitFor(() -> host.requested("/impr-done"));
        // Across the orientation change the impression event and its beacon each happen exactly
        // once.
        assertEquals(1, Collections.frequency(host.events, "onAdShown:r-done"));
        assertEquals(1, Collections.frequency(host.requests, "/impr-done"));
        View close = (View) text(root, "\u2715").getParent();
        View banner = text(root, "YOU JUST EARNED 5 COINS!");
        // Before completion, both close and banner are invisible and back press does not finish
        // the activity.
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertEquals(View.INVISIBLE, ((View) banner.getParent()).getVisibility());
        InteractiveAdTest.idle(10);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Calling the completion listener stands in for the video ending; it reveals banner and
        // close and delivers the coin × 5 reward.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, ((View) banner.getParent()).getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(host.events.contains("onRewardedVideoCompleted:r-done"));
        assertEquals("coin", host.lastReward.getName());
        assertEquals(5, host.lastReward.getAmount());
        close.performClick();
        assertTrue(activity.isFinishing());
        // Running the lifecycle to destroy must not report onAdClose a second time.
        controller.pause().stop().destroy();
        assertEquals(1, Collections.frequency(host.events, "onAdClose:r-done"));
    }

    @Test
    public void videoErrorShowsTheEndCardOrCloses() throws Exception {
        DioActivity activity = show(host, "r-card", rewarded("r-card", 2)).get();
        View root = root(activity);
        // With two images, a playback error shows the horizontal scroll end card with at least two
        // loaded drawables, gives no reward, and back press then closes.
        shadowOf(find(root, VideoView.class).get(0)).getOnErrorListener().onError(null, 1, 0);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, find(root, HorizontalScrollView.class).get(0).getVisibility());
        assertTrue(find(root, ImageView.class).stream().filter(v -> v.getDrawable() != null).count() >= 2);
        assertFalse(host.events.contains("onRewardedVideoCompleted:r-card"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // With no images there is no end card, so the same error finishes the activity at once.
        DioActivity bare = show(host, "r-bare", rewarded("r-bare", 0)).get();
        shadowOf(find(root(bare), VideoView.class).get(0)).getOnErrorListener().onError(null, 1, 0);
        assertTrue(bare.isFinishing());
    }

    @Test
    public void horizontalShowsTheAppBesideTheCarouselAfterTheVideo() throws Exception {
        // The in_app_horizontal format is shown in landscape after a configuration change and an
        // idle pass, so the layout has been measured.
        ActivityController<DioActivity> controller = show(host, "r-h", rewarded("r-h", 1).put("format", "in_app_horizontal"));
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        InteractiveAdTest.idle(0);
        View root = root(controller.get());
        Button cta = find(root, Button.class).get(0);
        VideoView video = find(root, VideoView.class).get(0);
        // the video fills the screen while it plays
        assertEquals(root.getWidth(), ((View) video.getParent()).getWidth());
        // During playback the video's container spans the full root width and the call-to-action
        // has zero width.
        assertEquals(0, cta.getWidth());

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        InteractiveAdTest.idle(0);
        // After completion the call-to-action gets a real size, and clicking it starts an activity
        // whose clk extra is this ad's click URL.
        assertTrue(cta.getWidth() > 0 && cta.getHeight() > 0);
        cta.performClick();
        assertEquals("https://example.com/r-h", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("clk"));
    }
}
