/*
 * Builds the carousel template. A horizontally scrolling row of image pages sits in
 * carouselAndVideoLayout, and a details column holds the icon, name, rating and call-to-action
 * button; both go in mainLayout. The constructor creates the video player and the whole layout, so
 * the setters work right after construction. Page widths follow the scroll view's width through
 * onSizeChanged, because pages added before layout get a width of 0. startVideo renders the player
 * as page 0 and hides that page when the video completes, is skipped or is stopped. An orientation
 * change only reorients mainLayout and resets the weights; no view is rebuilt.
 */
package io.display.sdk.ads.components.templates;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import io.display.sdk.DioSdkException;
import io.display.sdk.ads.components.VideoPlayer;

import java.util.ArrayList;

/**
 * Carousel template: the creative images side by side, swiped horizontally, the video (when there
 * is one) as the first page, and the app's details below. In landscape, layoutInLandscape
 * "horizontal" puts the details beside the carousel instead.
 */
public class InteractiveViewCarousel extends InteractiveView {

    private String layoutInLandscape;
    private String creativesOrientation;
    private LinearLayout pagesLayout;
    private LinearLayout infoLayout;
    private ImageView appIconView;
    private TextView appNameView;
    private RatingBar ratingBar;
    private Button ctaButton;

    public InteractiveViewCarousel(Context context, String layoutInLandscape, String creativesOrientation) {
        super(context);
        this.layoutInLandscape = layoutInLandscape;
        this.creativesOrientation = creativesOrientation;
        // Created before any rendering, so getVideoPlayer never returns null here and callers can
        // set player features before startVideo renders it.
        videoPlayer = new VideoPlayer();
        setupLayout();
    }

    @Override
    protected void setupLayout() {
        // mainLayout comes from the superclass constructor, as do scaleFactor and orientation used
        // below.
        Context context = mainLayout.getContext();
        mainLayout.setBackgroundColor(getBackgroundColor());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Every page is as wide as the carousel, so one image shows at a time.
        viewPager = new HorizontalScrollView(context) {
            @Override
            protected void onSizeChanged(final int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Deferred with post, so the pages' new layout params are applied in a later
                // layout pass rather than inside the current one.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setPageWidth(w);
                    }
                });
            }
        };
        viewPager.setHorizontalScrollBarEnabled(false);
        pagesLayout = new LinearLayout(context);
        pagesLayout.setOrientation(LinearLayout.HORIZONTAL);
        // WRAP_CONTENT width lets the row grow with each page, which is what makes it scrollable.
        viewPager.addView(pagesLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        carouselAndVideoLayout = new FrameLayout(context);
        carouselAndVideoLayout.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setGravity(Gravity.CENTER);
        // Example: with scaleFactor 3, the padding is 36 px and the icon below is 192 px square.
        int padding = 12 * scaleFactor;
        infoLayout.setPadding(padding, padding, padding, padding);

        appIconView = new ImageView(context);
        appIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        infoLayout.addView(appIconView, new LinearLayout.LayoutParams(64 * scaleFactor, 64 * scaleFactor));

        appNameView = new TextView(context);
        appNameView.setTextColor(Color.WHITE);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        appNameView.setTypeface(Typeface.DEFAULT_BOLD);
        appNameView.setGravity(Gravity.CENTER);
        infoLayout.addView(appNameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ratingBar = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
        ratingBar.setNumStars(5);
        // Steps of 0.1 let a rating such as 4.3 fill part of a star; as an indicator, the bar
        // cannot be changed by touch.
        ratingBar.setStepSize(0.1f);
        ratingBar.setIsIndicator(true);
        infoLayout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ctaButton = new Button(context);
        ctaButton.setAllCaps(true);
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be unset, or cleared by removeReferences.
                if (onCtaButtonClickListener != null) {
                    onCtaButtonClickListener.onClick();
                }
            }
        });
        LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ctaParams.topMargin = 8 * scaleFactor;
        infoLayout.addView(ctaButton, ctaParams);

        mainLayout.addView(carouselAndVideoLayout);
        mainLayout.addView(infoLayout);
        // Runs after both children are added, since it replaces their layout params.
        arrangeLayout();
    }

    /**
     * Horizontal (carousel beside the details) only in landscape with layoutInLandscape
     * "horizontal", vertical otherwise.
     */
    private boolean isHorizontal() {
        // equals on the literal treats a null layoutInLandscape as not horizontal.
        return orientation == Configuration.ORIENTATION_LANDSCAPE && "horizontal".equals(layoutInLandscape);
    }

    private void arrangeLayout() {
        mainLayout.setOrientation(isHorizontal() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        setLayoutParamsForCarouselAndVideoLayout();
        // This class's own carousel params are width 0 with a weight, so the first branch only
        // applies when a subclass overrides setLayoutParamsForCarouselAndVideoLayout with
        // MATCH_PARENT.
        if (isHorizontal() && carouselAndVideoLayout.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
            // Beside an area as wide as the row (the rewarded template's), the details keep the
            // width of their content, which that area gives up once its weight is set after the
            // video; until then it leaves them none.
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (isHorizontal()) {
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        } else {
            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void updateMainLayout() {
        arrangeLayout();
    }

    /**
     * The carousel takes the room the details leave; beside them, landscape creatives get two
     * thirds of the width and portrait ones half.
     */
    @Override
    protected void setLayoutParamsForCarouselAndVideoLayout() {
        if (isHorizontal()) {
            // Example: in a 1200 px wide row, weight 2 against the details' weight 1 gives the
            // carousel 800 px and the details 400 px.
            float weight = "landscape".equals(creativesOrientation) ? 2 : 1;
            carouselAndVideoLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
        } else {
            // Height 0 with weight 1 gives the carousel whatever height the WRAP_CONTENT details
            // leave.
            carouselAndVideoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    private void setPageWidth(int width) {
        // pagesLayout is null after removeReferences, and a resize posted earlier may still run
        // after that.
        if (pagesLayout == null) {
            return;
        }
        // Covers every page, the video page included, so all of them stay exactly one carousel
        // wide.
        for (int i = 0; i < pagesLayout.getChildCount(); i++) {
            View page = pagesLayout.getChildAt(i);
            page.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setCreatives(ArrayList<Uri> creatives) {
        for (Uri creative : creatives) {
            ImageView page = new ImageView(mainLayout.getContext());
            page.setScaleType(ImageView.ScaleType.FIT_CENTER);
            setImage(page, creative);
            // Before the first layout, getWidth is 0; the posted setPageWidth later widens these
            // pages.
            pagesLayout.addView(page, new LinearLayout.LayoutParams(viewPager.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setAppIconUri(Uri uri) {
        setImage(appIconView, uri);
    }

    /**
     * The uris are files the ad downloaded.
     */
    private void setImage(ImageView view, Uri uri) {
        // A null uri clears the image; a file that cannot be decoded also leaves the view blank,
        // because decodeFile then returns null.
        view.setImageBitmap(uri != null ? BitmapFactory.decodeFile(uri.getPath()) : null);
    }

    @Override
    public void setAppName(String appName) {
        appNameView.setText(appName);
    }

    /**
     * A rating that is not a number (none in the data) hides the stars.
     */
    @Override
    public void setAppRating(float rating) {
        // A later real rating sets the value but does not change visibility.
        if (Float.isNaN(rating)) {
            ratingBar.setVisibility(View.GONE);
        } else {
            ratingBar.setRating(rating);
        }
    }

    @Override
    public void setCtaButtonText(String text) {
        ctaButton.setText(text);
    }

    @Override
    protected void setupVideoPlayer() {
        videoPlayer.render(mainLayout.getContext());
        setLayoutParamsForVideoPlayer();
        // Index 0 makes the video the first page, ahead of the creatives.
        pagesLayout.addView(videoPlayer.getView(), 0);
    }

    @Override
    protected void setLayoutParamsForVideoPlayer() {
        // Same width rule as the image pages; a 0 width here is corrected when onSizeChanged
        // fires.
        videoPlayer.setLayoutParams(new LinearLayout.LayoutParams(viewPager.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void startVideo(double videoLength) {
        // Without a video uri, nothing is rendered and the carousel shows only the images.
        if (videoUri == null) return;

        setupVideoPlayer();
        // Brings the newly inserted first page, the video, into view.
        viewPager.scrollTo(0, 0);

        try {
            videoPlayer.start(videoUri, videoLength);
            // Completion and skip both end in hideVideoView, which stops the player and hides its
            // page.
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
            // A DioSdkException from start is only printed; the listeners after it are not added.
            e.printStackTrace();
        }
    }

    @Override
    public void stopVideo() {
        hideVideoView();
    }

    /**
     * Stops the video and hides its page.
     */
    @Override
    protected void hideVideoView() {
        videoPlayer.stop();
        // getView is null only when the player was never rendered, for example when stopVideo runs
        // before startVideo.
        if (videoPlayer.getView() != null) {
            // GONE takes the page out of the row, so only the image pages remain to swipe.
            videoPlayer.getView().setVisibility(View.GONE);
        }
    }

    @Override
    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    @Override
    public void removeReferences() {
        pagesLayout = null;
        infoLayout = null;
        appIconView = null;
        appNameView = null;
        ratingBar = null;
        ctaButton = null;
        // The subclass fields are cleared first; the superclass then drops the shared views and
        // the listener.
        super.removeReferences();
    }
}
