/*
 * Extends the video template into a rewarded video whose root is a new FrameLayout wrapping the
 * inherited mainLayout. When a non-empty reward name is set, startVideo stacks a text banner over
 * mainLayout. The banner stays invisible until the video completes or is skipped, and is then
 * shown along with the end card. The banner text is built from the reward name and amount, as in
 * "YOU JUST EARNED 3 COINS!". setupLayout must run before startVideo or setRewardedTextViewHeight,
 * since it creates the views those methods use, and getView hands out the wrapper rather than
 * mainLayout.
 */
package io.display.sdk.ads.components.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.display.sdk.DioSdkException;
import io.display.sdk.ads.components.VideoPlayer;

import java.util.Locale;

public class RewardedVideoView extends InteractiveViewVideo {
    private String rewardName;
    private int rewardAmount;
    /**
     * Banner height in pixels, set by setRewardedTextViewHeight; it stays zero until that method
     * is called.
     */
    private int rewardedTextViewHeight;
    private FrameLayout rewardedTextLayout;
    private TextView rewardedTextView;
    private View separatorView;
    /**
     * Root view returned by getView; mainLayout is its first child, and the banner is added after
     * it when the video is rewarded.
     */
    private FrameLayout rewardedLayout;

    public RewardedVideoView(Context context, String layoutInLandscape, String creativesOrientation) {
        super(context, layoutInLandscape, creativesOrientation);
    }

    public void setRewardName(String rewardName) {
        this.rewardName = rewardName;
    }

    public void setRewardAmount(int rewardAmount) {
        // Stored as a magnitude so a negative amount still reads as a count; for example, -3
        // becomes 3 and takes the plural form.
        this.rewardAmount = Math.abs(rewardAmount);
    }

    @Override
    protected void setupLayout() {
        // The superclass runs first so mainLayout exists. mainLayout is then wrapped as the first
        // child of rewardedLayout, so a banner added later draws on top of it.
        super.setupLayout();
        rewardedLayout = new FrameLayout(mainLayout.getContext());
        rewardedTextLayout = new FrameLayout(mainLayout.getContext());
        rewardedTextView = new TextView(mainLayout.getContext());
        separatorView = new View(mainLayout.getContext());
        setupRewardedLayout();
    }

    private void setupRewardedLayout() {
        setLayoutParamsForMainLayout();
        setupRewardedTextLayout();
        rewardedLayout.addView(mainLayout);
    }

    private void setLayoutParamsForMainLayout() {
        FrameLayout.LayoutParams mainLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                                FrameLayout.LayoutParams.MATCH_PARENT);

        rewardedLayout.setLayoutParams(mainLayoutParams);
    }

    private void setupRewardedTextLayout() {
        FrameLayout.LayoutParams rewardedLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                                     FrameLayout.LayoutParams.WRAP_CONTENT);

        rewardedTextLayout.setLayoutParams(rewardedLayoutParams);

        rewardedTextLayout.addView(rewardedTextView);
        rewardedTextLayout.addView(separatorView);

        // A horizontal line scaleFactor pixels tall, pinned to the bottom edge of the banner.
        FrameLayout.LayoutParams separatorLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, scaleFactor);
        separatorLayoutParams.gravity = Gravity.BOTTOM;
        separatorView.setLayoutParams(separatorLayoutParams);

        separatorView.setBackgroundColor(Color.WHITE);
    }

    private void setupRewardedTextView() {
        rewardedTextView.setText(getRewardedText());
        rewardedTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        rewardedTextView.setTextColor(Color.WHITE);
        rewardedTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        rewardedTextView.setTypeface(Typeface.DEFAULT_BOLD);

        rewardedTextView.setBackgroundColor(Color.BLACK);
        // Alpha 127 of 255 makes the black backing roughly half transparent, so the content
        // beneath shows through.
        rewardedTextView.getBackground().setAlpha(127);
    }

    private String getRewardedText() {
        String rewardedText;

        // Pluralize the reward name when more than one is earned
        if(rewardAmount > 1) {
            // Example: amount 3 with name "coin" gives "YOU JUST EARNED 3 COINS!", while amounts 0
            // and 1 keep the singular form. Locale.US keeps the formatting of the number fixed.
            rewardedText = String.format(Locale.US,
                                         "You just earned %d %ss!",
                                         rewardAmount,
                                         rewardName)
                                         .toUpperCase();
        } else {
            rewardedText = String.format(Locale.US,
                                         "You just earned %d %s!",
                                         rewardAmount,
                                         rewardName)
                                         .toUpperCase();
        }

        return rewardedText;
    }

    private void setLayoutParamsForRewardedTextView() {

        FrameLayout.LayoutParams rewardedTextViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                                             rewardedTextViewHeight);
        rewardedTextView.setLayoutParams(rewardedTextViewLayoutParams);
    }

    @Override
    protected void setLayoutParamsForCarouselAndVideoLayout() {
        // Height wraps the content. onCompleteOrSkip and showEndCard cast these params back to
        // LinearLayout.LayoutParams and raise the weight to 1, giving this area a share of the
        // parent's spare space.
        LinearLayout.LayoutParams carouselAndVideoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        carouselAndVideoLayout.setLayoutParams(carouselAndVideoLayoutParams);
    }

    @Override
    public void startVideo(double videoLength) {
        if(videoUri == null) return;

        // The banner is built and attached only for a non-empty reward name; otherwise the run is
        // a plain video.
        if(rewardName != null && !rewardName.isEmpty()) {
            setupRewardedTextView();
            rewardedLayout.addView(rewardedTextLayout);
            // Hidden while the video plays; onCompleteOrSkip reveals it.
            rewardedTextLayout.setVisibility(View.INVISIBLE);
        }

        viewPager.setVisibility(View.GONE);
        setupVideoPlayer();

        try {
            videoPlayer.start(videoUri, videoLength);
            // Unlike the base class, completion and skip here also enlarge the carousel area and
            // reveal the reward banner.
            videoPlayer.addOnCompleteListener(new VideoPlayer.OnCompletionListener() {
                @Override
                public void onComplete() {
                    onCompleteOrSkip();
                }
            });
            videoPlayer.addOnSkipListener(new VideoPlayer.OnSkipListener() {
                @Override
                public void onSkip() {
                    onCompleteOrSkip();
                }
            });
        } catch (DioSdkException e) {
            e.printStackTrace();
        }
    }

    protected void onCompleteOrSkip() {
        hideVideoView();
        LinearLayout.LayoutParams carouselAndVideoLayoutParams = (LinearLayout.LayoutParams)carouselAndVideoLayout.getLayoutParams();
        carouselAndVideoLayoutParams.weight = 1;
        // If the banner was never attached because the reward name was empty, this visibility
        // change has no effect on screen.
        rewardedTextLayout.setVisibility(View.VISIBLE);
    }

    public void setRewardedTextViewHeight(int height) {
        // Example: height 20 with scaleFactor 3 gives 2*20*3 = 120 pixels. setupLayout must have
        // run first so that rewardedTextView exists.
        this.rewardedTextViewHeight = 2*height*scaleFactor;
        setLayoutParamsForRewardedTextView();
    }

    @Override
    public View getView() {
        // Callers attach this wrapper rather than mainLayout, so the banner overlay comes with it.
        return rewardedLayout;
    }

    public boolean isRewardedVideoShown() {
        // Goes false once hideVideoView sets the player view to GONE, which happens on completion,
        // skip, stopVideo or showEndCard.
        return videoPlayer.getView().getVisibility() == View.VISIBLE;
    }

    public void showEndCard() {
        // Same as onCompleteOrSkip, but leaves the reward banner hidden.
        hideVideoView();
        LinearLayout.LayoutParams carouselAndVideoLayoutParams = (LinearLayout.LayoutParams)carouselAndVideoLayout.getLayoutParams();
        carouselAndVideoLayoutParams.weight = 1;
    }

    @Override
    public void removeReferences() {
        // This class's own views are dropped before the superclass clears its references.
        rewardedTextLayout = null;
        rewardedLayout = null;
        super.removeReferences();
    }
}
