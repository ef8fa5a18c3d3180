/*
 * Plays a single video inside the carousel template, swapping it with the carousel pager.
 * startVideo hides the pager, renders the player, sizes it to fill its parent and adds it to
 * carouselAndVideoLayout, then starts playback. Completion, skip and stopVideo all end in
 * hideVideoView, which stops the player and brings the pager back. updateMainLayout keeps the
 * pager hidden while the player's view is showing.
 */
package io.display.sdk.ads.components.templates;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import io.display.sdk.DioSdkException;
import io.display.sdk.ads.components.VideoPlayer;

public class InteractiveViewVideo extends InteractiveViewCarousel {
    public InteractiveViewVideo(Context context, String layoutInLandscape, String creativesOrientation) {
        super(context, layoutInLandscape, creativesOrientation);
        // Each instance gets its own player, and every method below uses it without a null check.
        videoPlayer = new VideoPlayer();
    }

    @Override
    protected void setupVideoPlayer() {
        videoPlayer.render(mainLayout.getContext());
        setLayoutParamsForVideoPlayer();
        carouselAndVideoLayout.addView(videoPlayer.getView());
    }

    @Override
    protected void setLayoutParamsForVideoPlayer() {
        FrameLayout.LayoutParams videoPlayerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoPlayer.setLayoutParams(videoPlayerLayoutParams);
    }

    @Override
    public void startVideo(double videoLength) {
        // Without a video URI nothing changes: the pager stays visible and no player is rendered
        // or added.
        if(videoUri == null) return;

        viewPager.setVisibility(View.GONE);
        setupVideoPlayer();

        try {
            videoPlayer.start(videoUri, videoLength);
            // Completion and skip both end in hideVideoView, which restores the carousel.
            videoPlayer.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
                @Override
                public void onComplete() {
                    hideVideoView();
                }
            });
            videoPlayer.addOnSkipListener(new VideoPlayer.OnSkipListener() {
                @Override
                public void onSkip() {
                    hideVideoView();
                }
            });
        } catch (DioSdkException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopVideo() {
        hideVideoView();
    }

    @Override
    protected void hideVideoView() {
        videoPlayer.stop();
        videoPlayer.getView().setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

    @Override
    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    @Override
    protected void updateMainLayout() {
        super.updateMainLayout();
        // Applied after the base update so that, whatever visibility that update leaves the pager
        // with, a showing video keeps the pager hidden.
        if(videoPlayer.getView().getVisibility() == View.VISIBLE) {
            viewPager.setVisibility(View.GONE);
        }
    }
}
