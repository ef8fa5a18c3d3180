package io.display.sdk.ads.components.templates;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import io.display.sdk.DioGenericActivity;
import io.display.sdk.ads.components.VideoPlayer;

import java.util.ArrayList;

/**
 * The interactive layout: a carousel of the creative images with an area for the video, and the
 * app's icon, name, rating and call-to-action button. It follows the activity's orientation.
 */
public abstract class InteractiveView implements DioGenericActivity.OnOrientationChangeListener {

    private static final int BACKGROUND_COLOR = Color.rgb(34, 34, 34);

    protected LinearLayout mainLayout;
    protected FrameLayout carouselAndVideoLayout;
    protected HorizontalScrollView viewPager;
    protected VideoPlayer videoPlayer;
    protected Uri videoUri;
    /** Pixels per dp, rounded. */
    protected int scaleFactor;
    protected int orientation;
    protected OnCtaButtonClickListener onCtaButtonClickListener;

    public interface OnCtaButtonClickListener {
        void onClick();
    }

    public InteractiveView(Context context) {
        scaleFactor = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        orientation = context.getResources().getConfiguration().orientation;
        mainLayout = new LinearLayout(context);
    }

    public abstract void setCreatives(ArrayList<Uri> creatives);

    public abstract void setAppIconUri(Uri uri);

    public abstract void setAppName(String appName);

    public abstract void setAppRating(float rating);

    public abstract void setCtaButtonText(String text);

    /**
     * Plays the video set by setVideoUri; length in seconds.
     */
    public abstract void startVideo(double videoLength);

    public abstract void stopVideo();

    /**
     * The player of the video area; null while the template has none.
     */
    public abstract VideoPlayer getVideoPlayer();

    /**
     * Builds the views into mainLayout.
     */
    protected abstract void setupLayout();

    /**
     * Lays mainLayout out again for the current orientation.
     */
    protected abstract void updateMainLayout();

    protected abstract void setupVideoPlayer();

    protected abstract void setLayoutParamsForVideoPlayer();

    protected abstract void hideVideoView();

    protected abstract void setLayoutParamsForCarouselAndVideoLayout();

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    public void setOnCtaButtonClickListener(OnCtaButtonClickListener listener) {
        this.onCtaButtonClickListener = listener;
    }

    public View getView() {
        return mainLayout;
    }

    public int getBackgroundColor() {
        return BACKGROUND_COLOR;
    }

    @Override
    public void onOrientationChange(int orientation) {
        this.orientation = orientation;
        if (mainLayout != null) {
            updateMainLayout();
        }
    }

    /**
     * Drops the views and the listener, so nothing holds the activity.
     */
    public void removeReferences() {
        onCtaButtonClickListener = null;
        videoPlayer = null;
        viewPager = null;
        carouselAndVideoLayout = null;
        mainLayout = null;
    }
}
